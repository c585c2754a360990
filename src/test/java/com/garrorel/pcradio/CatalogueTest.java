/*
 * Checks how RadioActivity lists the catalogue from the local server: the groups and the order of
 * their stations, a rebuild after the server's stations.tsv changes, the stored list kept when the
 * download fails, and a country filter that survives a restart.
 */
package com.garrorel.pcradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.garrorel.pcradiopd.R;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class CatalogueTest extends AppTestBase {
    @Test
    public void startListsTheGroupsWithTheirStations() {
        start();
        assertEquals(3, groups().getExpandableListAdapter().getGroupCount());
        assertEquals(List.of("Harbour Jazz", "Fjord Blue Notes", "Lantern Swing", "Dune Sessions"), children(0));
        assertEquals(List.of("Southland Talk Daily"), children(2));
    }

    @Test
    public void nextStartRebuildsFromTheChangedCatalogue() throws Exception {
        start();
        // One country, one group and one station, so the three groups read earlier must be
        // dropped, not merged.
        Files.writeString(data.resolve("stations.tsv"), "country\t1\tNorthland\ngroup\t9\tBlues\n"
                + "station\t8\tDelta Nights\tBlues.\t9\t1\tmeta\tA - B\n");
        restart();
        assertEquals(1, groups().getExpandableListAdapter().getGroupCount());
        assertEquals(List.of("Delta Nights"), children(0));
    }

    @Test
    public void failedDownloadKeepsTheStoredCatalogue() {
        start();
        controller.pause().stop().destroy();
        server.stop();
        // Built by hand because start() would return as soon as the stored groups appear, before
        // the failed download is reported.
        controller = Robolectric.buildActivity(RadioActivity.class).setup();
        activity = controller.get();
        waitFor(() -> "The catalogue could not be updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, groups().getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void countryChoiceNarrowsTheListAndIsKept() {
        start();
        click(R.id.btnCountries);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(2, groups().getExpandableListAdapter().getGroupCount());
        assertEquals(List.of("Harbour Jazz", "Fjord Blue Notes", "Lantern Swing"), children(0));
        restart();
        // After the restart the narrowed list is still in force.
        assertEquals(List.of("Pine Ridge Classics"), children(1));
        click(R.id.btnCountries);
        // Item 0 brings back all three groups.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(3, groups().getExpandableListAdapter().getGroupCount());
    }
}
