/*
 * Exercises the AMap map and location layer under Robolectric, feeding location fixes as
 * latitude,longitude through the amap.location system property. CFLocation is a singleton that
 * passes each fix to its listeners and keeps the last position, heading and address;
 * BaseMapFragment reverse-geocodes its camera centre, draws route-area outlines merged with
 * PolyDefault.union, and holds markers that MoveMarker walks through a queue of legs. A failed
 * input-tips search is checked through the toast AmapToastUtil shows. The @After method resets the
 * shared CFLocation and the property after each test.
 */
package com.jalvivik.aframework.vendor.amap;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polygon;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.bellevik.passenger.route.RouteArea;
import com.jalvivik.aframework.base.activity.BaseActivity;
import com.jalvivik.aframework.model.Address;
import com.jalvivik.aframework.vendor.amap.clip.Point2D;
import com.jalvivik.aframework.vendor.amap.clip.PolyDefault;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MapAndLocationTest {

    /**
     * Implements both listener interfaces and logs every callback as text, so tests compare
     * callback order and values as lists of strings.
     */
    static class Recorder implements CFLocation.LocationChangeListener, CFRegeocodeListener {
        final List<String> got = new ArrayList<>();

        @Override
        public void onLocationChange(LatLng latLng, int rotateAngle) {
            got.add("location " + latLng.latitude + "," + latLng.longitude);
        }

        @Override
        public void onRotateAngleChange(int rotateAngle) {
            got.add("angle " + rotateAngle);
        }

        @Override
        public void onCityChange(Address address) {
            got.add("city " + address.getCity());
        }

        @Override
        public void onRegeocodeStart() {
            got.add("start");
        }

        @Override
        public void onRegeocodeFinish(RegeocodeAddress address, String place, LatLng latLng) {
            // A failed lookup reports a null address, printed as null, together with the place
            // text and the latitude that was looked up.
            got.add("finish " + (address == null ? null : address.getDistrict()) + " " + place + " " + latLng.latitude);
        }
    }

    @After
    public void stopLocating() {
        // Stopping the singleton, removing its listeners and clearing the property keeps fixes and
        // listeners from one test out of the next.
        CFLocation.getInstance().onDestory();
        CFLocation.getInstance().removeAllListener();
        System.clearProperty("amap.location");
    }

    @Test
    public void fixesReachTheListenersAndTheLastOnesAreKept() {
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        CFLocation location = CFLocation.getInstance();
        // removed is registered and then taken off again; it must receive nothing, which the
        // assert on removed.got checks.
        location.addListener(kept);
        location.addListener(removed);
        location.removeListener(removed);
        // The fix is set before start so the very first update already has a position.
        System.setProperty("amap.location", "29.5616,106.5517");
        location.start();
        ShadowLooper.idleMainLooper();

        System.setProperty("amap.location", "30.6573,104.0808");
        // Advancing the main looper clock by five seconds lets the next periodic update read the
        // changed property and report the second fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // The app itself located the passenger already (MyApplication), so the first fix here may
        // not change the city; the move to Chengdu does.
        assertTrue(kept.got.toString(), kept.got.containsAll(Arrays.asList(
                "location 29.5616,106.5517", "location 30.6573,104.0808", "angle 297", "city 成都市")));
        // The city change is the last callback of the run, after the location and angle it
        // follows.
        assertEquals("city 成都市", kept.got.get(kept.got.size() - 1));
        assertTrue(removed.got.isEmpty());
        assertEquals(new LatLng(30.6573, 104.0808), location.getLastKnownLatLng());
        // 297 degrees is a heading to the north-west, the direction of the move from the first fix
        // to the second.
        assertEquals(297, location.getLastKnownRotateAngle());
        assertEquals("510104", location.getLastAddress().getAdCode());
        // removeSuffix strips the trailing 市 from the city name, as the expected value shows.
        assertEquals("成都", CFAMapUtil.removeSuffix(location.getLastAddress().getCity()));
    }

    @Test
    public void theMapCentreIsTurnedIntoTheNearestPlace() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        // The marker container is handed to the fragment before it is shown; the
        // isAttachedToWindow check proves the fragment puts that container into its own view once
        // attached.
        BaseMapFragment map = BaseMapFragment.newInstance(activity);
        Recorder recorder = new Recorder();
        map.setRegeocodeListener(recorder);
        FrameLayout container = new FrameLayout(activity);
        container.addView(new ImageView(activity));
        map.createMarker(container, container.getChildAt(0));
        activity.replaceContainerFrame(map);
        ShadowLooper.idleMainLooper();
        assertTrue(container.isAttachedToWindow());

        // With setNeedRegeocode on, each camera change reverse-geocodes the new centre and reports
        // start and then finish.
        map.setNeedRegeocode(true);
        map.changeCamera(new LatLng(29.5633, 106.5790), 17);
        ShadowLooper.idleMainLooper();
        assertEquals("[start, finish 渝中区 洪崖洞 29.5633]", recorder.got.toString());
        // getCityCode maps the district adcode of the result to its city code.
        assertEquals("500100", CFAMapUtil.getCityCode(map.getLastAddress().getAdCode()));

        recorder.got.clear();
        map.changeCamera(new LatLng(31.0, 107.5), 17);
        ShadowLooper.idleMainLooper();
        // This point has no address: finish carries null and an empty place, and getLastAddress is
        // cleared to null rather than keeping the previous result.
        assertEquals("[start, finish null  31.0]", recorder.got.toString());
        assertNull(map.getLastAddress());
    }

    @Test
    public void overlappingAreasOfOneCityAreDrawnAsTheirUnion() {
        // The first ring is left open while the second repeats its first point to close; the two
        // squares overlap in the cell from 106.55 to 106.60 and 29.55 to 29.60.
        RouteArea first = area("106.50,29.50;106.60,29.50;106.60,29.60;106.50,29.60");
        RouteArea second = area("106.55,29.55;106.65,29.55;106.65,29.65;106.55,29.65;106.55,29.55");
        first.updateLatLngs(); // a route refresh that keeps the cached areas parses them again
        // Parsing again gives the same four points, not a doubled list; Point2D prints as
        // (longitude,latitude).
        assertEquals("[(106.5,29.5), (106.6,29.5), (106.6,29.6), (106.5,29.6)]", first.getLatLngs().toString());
        PolyDefault union = new PolyDefault();
        union.setPoints(first.getLatLngs());
        PolyDefault next = new PolyDefault();
        next.setPoints(second.getLatLngs());
        union = (PolyDefault) union.union(next);
        PolyDefault apart = new PolyDefault();
        apart.setPoints(area("106.70,29.50;106.80,29.50;106.75,29.60").getLatLngs());
        // The triangle lies east of both squares and touches neither, so the union holds two
        // separate outlines.
        union = (PolyDefault) union.union(apart);

        BaseMapFragment map = BaseMapFragment.newInstance(RuntimeEnvironment.getApplication());
        // One Polygon is drawn per outline of the union, giving two here.
        List<Polygon> drawn = map.addPolygonToMap(Point2D.fromList(union.getPoints()));

        assertEquals(2, drawn.size());
        // The merged outline is the squares' outer corners plus the two points where their edges
        // cross, (29.55, 106.60) and (29.60, 106.55), printed latitude first.
        assertEquals("[29.50 106.50, 29.50 106.60, 29.55 106.60, 29.55 106.65, 29.65 106.65, 29.65 106.55,"
                + " 29.60 106.55, 29.60 106.50]", text(drawn.get(0).getPoints()));
        assertEquals("[29.50 106.70, 29.50 106.80, 29.60 106.75]", text(drawn.get(1).getPoints()));
    }

    @Test
    public void aDriverMarkerPassesThroughEachQueuedPosition() {
        BaseMapFragment map = BaseMapFragment.newInstance(RuntimeEnvironment.getApplication());
        LatLng a = new LatLng(29.5586, 106.5772);
        LatLng b = new LatLng(29.5632, 106.5772);
        LatLng c = new LatLng(29.5632, 106.5792);
        // a to b runs due north (same longitude) and b to c due east (same latitude), so the two
        // legs have clearly different headings.
        map.createMarker("driver", a, 0, android.R.drawable.ic_menu_mylocation);
        Marker marker = map.getMarker("driver");
        MoveMarker moveMarker = new MoveMarker();
        final List<String> stopped = new ArrayList<>();
        moveMarker.setStopMoveLooperListener(new MoveMarker.StopMoveLooperListener() {
            @Override
            public void onStoped() {
                stopped.add("stopped");
            }
        });
        moveMarker.queue.add(new MoveMarkerData(marker, a, b));
        moveMarker.queue.add(new MoveMarkerData(marker, b, c));
        // moveLooper starts working through the queued legs on the main looper; nothing moves
        // until that looper is advanced.
        moveMarker.moveLooper();

        List<LatLng> seen = new ArrayList<>();
        List<Float> angles = new ArrayList<>();
        // Fifty steps of 50 ms give 2.5 seconds of looper time, sampling the marker position and
        // rotation after each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            seen.add(marker.getPosition());
            angles.add(marker.getRotateAngle());
        }
        moveMarker.stopMoveLooper();

        assertTrue(seen.contains(b));
        // Reaching b only after the sixth sample, with that sample lying between a and b, shows
        // the marker is moved in steps along a leg rather than jumped to its end.
        assertTrue(seen.indexOf(b) > 5 && seen.get(5).latitude > a.latitude && seen.get(5).latitude < b.latitude);
        // Heading 0 on the northward leg and 90 on the eastward one, each within half a degree.
        assertEquals(0f, angles.get(5), 0.5f);
        assertEquals(c, seen.get(seen.size() - 1));
        assertEquals(90f, angles.get(angles.size() - 1), 0.5f);
        // stopMoveLooper fires the stop listener exactly once.
        assertEquals("[stopped]", stopped.toString());
    }

    @Test
    public void aFailedSearchIsToldToTheUser() {
        // A blank keyword with area code 023 is expected to fail; the listener passes the result
        // code to showerror, which turns it into the toast text checked below.
        Inputtips tips = new Inputtips(RuntimeEnvironment.getApplication(), new InputtipsQuery(" ", "023"));
        tips.setInputtipsListener(new Inputtips.InputtipsListener() {
            @Override
            public void onGetInputtips(List<Tip> list, int rCode) {
                AmapToastUtil.showerror(RuntimeEnvironment.getApplication(), rCode);
            }
        });
        tips.requestInputtipsAsyn();
        ShadowLooper.idleMainLooper();
        assertEquals("搜索条件无效，请重新输入", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a route area for city code 500100 from longitude,latitude pairs separated by
     * semicolons and parses it once.
     */
    private static RouteArea area(String range) {
        RouteArea area = new RouteArea();
        area.setCityCode("500100");
        area.setRange(range);
        area.updateLatLngs();
        return area;
    }

    private static String text(List<LatLng> points) {
        List<String> texts = new ArrayList<>();
        for (LatLng point : points) {
            // Two decimals, latitude first, so tiny floating-point differences left by the union
            // do not affect the comparison.
            texts.add(String.format("%.2f %.2f", point.latitude, point.longitude));
        }
        return texts.toString();
    }
}
