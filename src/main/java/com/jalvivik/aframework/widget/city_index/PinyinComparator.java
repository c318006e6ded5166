package com.jalvivik.aframework.widget.city_index;

import java.util.Comparator;

/**
 * Orders cities by index letter, "#" (not a letter) last, then by the spelling of the name.
 */
public class PinyinComparator implements Comparator<CityIndexModel> {

    @Override
    public int compare(CityIndexModel a, CityIndexModel b) {
        boolean aLetter = Character.isLetter(a.getTopc().charAt(0));
        boolean bLetter = Character.isLetter(b.getTopc().charAt(0));
        if (aLetter != bLetter) {
            return aLetter ? -1 : 1;
        }
        int byLetter = a.getTopc().compareTo(b.getTopc());
        if (byLetter != 0) {
            return byLetter;
        }
        CharacterParser parser = CharacterParser.getInstance();
        return parser.getSelling(a.getName()).compareTo(parser.getSelling(b.getName()));
    }
}
