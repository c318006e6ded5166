// Stand-in for the AMap SDK's InputtipsQuery (input tips are an AMap web service that can't be had
// here): a keyword and the city to search in (city name, city code or adcode).
package com.amap.api.services.help;

public class InputtipsQuery {

    final String keyword;
    final String city;
    boolean cityLimit;

    public InputtipsQuery(String keyword, String city) {
        this.keyword = keyword;
        this.city = city;
    }

    /** true: only places of the city; false: the city's places first, then the others. */
    public void setCityLimit(boolean cityLimit) {
        this.cityLimit = cityLimit;
    }
}
