/*
 * Robolectric tests of MainActivity in phone mode against the stub backend that TestHost starts
 * before each test and tearDown closes. The first test waits for the home list to fill, checks its
 * row count and that loading home saved the secure-link key into AppSettingsStore. It then narrows
 * the list through the search field to one row and then to no rows. The second test points the API
 * base URL at a path the stub does not serve and expects the empty view to carry an error text.
 */
package com.lordeno.v3;

import android.app.Application;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import castxstub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneHomeTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
        // Phone mode is stored before any activity is built, so MainActivity is created with that
        // mode already selected.
        DeviceModeStore.saveSelection(TestHost.context(), DeviceModeStore.MODE_PHONE);
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void homeShowsSpotlightMatchesAndCategoriesAndSearchFilters() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.homeRecyclerView);
        // Loading is asynchronous, and idleUntil keeps polling until the adapter reports rows, so
        // the counts below are read only after the data arrived.
        TestHost.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // spotlight, matches card, then the two featured categories
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("stub-secure-link-key", AppSettingsStore.read(home).getSecureKey());

        EditText search = home.findViewById(R.id.searchInput);
        search.setText("kids");
        // Filtering also happens asynchronously, so the test waits for the row count instead of
        // asserting right after setText.
        TestHost.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        search.setText("zzz");
        TextView empty = home.findViewById(R.id.emptyView);
        // A query that matches nothing must switch to the empty view rather than leave an empty
        // list.
        TestHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.no_data), empty.getText().toString());
    }

    @Test
    public void refusedBackendShowsTheErrorState() throws Exception {
        // The base URL is overridden after TestHost.start, so the home request goes to a path
        // under the stub's origin that it does not answer.
        System.setProperty(HomeApiUtils.API_BASE_URL_PROPERTY, backend.origin() + "/missing/");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView empty = home.findViewById(R.id.emptyView);
        TestHost.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
        // Only the presence of some text is checked, because the wording depends on how the
        // request failed.
        assertTrue(empty.getText().length() > 0);
    }
}
