/*
 * Calls search4AllItems and getVODShowsByGenreAndType directly after launch and compares the ref
 * ids or names that come back as sorted sets. search4AllItems is run with one content type and
 * with three. getVODShowsByGenreAndType is run with a type alone, a type with a network, a genre
 * with three types, and a genre with a type and a network.
 */
package com.symerex.common.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerex.client.tv.AppHost;
import com.symerex.client.tv.MainActivity;
import com.symerex.common.bo.BoSearchElement;
import com.symerex.common.bo.BoVODShow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

/**
 * The search filters the guide pages pass on (content types, network, genre) reach the search
 * server and narrow what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchFiltersTest {

    @Test
    public void typeNetworkAndGenreFiltersNarrowTheResults() {
        MainActivity activity = AppHost.launch();
        DataServerCommunication dsc = DataServerCommunication.getInstance();

        BoSearchElement series = dsc.search4AllItems("", "series", "", "", "");
        BoSearchElement shows = dsc.search4AllItems("", "series,vod,episode", "", "", "");
        assertEquals(new TreeSet<String>(Arrays.asList("2001", "2002")), refIds(series));
        // containsAll allows extra hits: the three-type search only has to include both series
        // plus the vod and episode refs named here.
        assertTrue(refIds(shows).containsAll(Arrays.asList("2001", "2002", "2102", "2302", "2401")));

        assertEquals(new TreeSet<String>(Arrays.asList("Kidzone Adventures", "Morning Laughs")),
                names(dsc.getVODShowsByGenreAndType(activity, activity.getProfileHandler(), null, "", "series", "", "")));
        // Adding the network argument "Kidzone" narrows the two series to one.
        assertEquals(new TreeSet<String>(Arrays.asList("Kidzone Adventures")),
                names(dsc.getVODShowsByGenreAndType(activity, activity.getProfileHandler(), null, "", "series", "Kidzone", "")));
        // Genre "kids" over three types returns the series together with two of its episodes.
        assertEquals(new TreeSet<String>(Arrays.asList("Kidzone Adventures", "Kidzone Adventures: River Day",
                        "Kidzone Adventures: The Hidden Path")),
                names(dsc.getVODShowsByGenreAndType(activity, activity.getProfileHandler(), null, "kids", "series,vod,episode", "", "")));
        // This call passes "" as the third argument where the others pass null; both return
        // results here.
        assertEquals(new TreeSet<String>(Arrays.asList("The Long Harbor", "Night Train")),
                names(dsc.getVODShowsByGenreAndType(activity, activity.getProfileHandler(), "", "movies", "vod", "Cinema One", "")));
    }

    /**
     * A TreeSet sorts and drops duplicates, so the comparison ignores hit order and repeats.
     */
    private static Set<String> refIds(BoSearchElement found) {
        Set<String> ids = new TreeSet<String>();
        for (BoSearchElement.BOHit hit : found.hits) {
            ids.add(hit.ref_id);
        }
        return ids;
    }

    /**
     * Names go into a TreeSet, so equality with the expected set ignores order and repeated shows.
     */
    private static Set<String> names(BoVODShow[] shows) {
        Set<String> names = new TreeSet<String>();
        for (BoVODShow show : shows) {
            names.add(show.name);
        }
        return names;
    }
}
