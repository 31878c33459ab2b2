/*
 * Checks where LaunchActivity and the screens after it send the user, given the stored device
 * mode, the stored app config and the access grant. A stub backend is opened and closed around
 * each test. Config is parsed with AppConfig.fromJson and saved with AppSettingsStore before an
 * activity is built, so each launch reads exactly the state the test set. Routes are read from the
 * next started activity's component or, for links, from its action and data. One test attaches a
 * bare CastXApplication to a context and expects onCreate to refuse with a SecurityException.
 */
package com.lordeno.v3;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import castxstub.StubBackend;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LaunchFlowTest {

    private StubBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = TestHost.start();
    }

    @After
    public void tearDown() {
        backend.close();
    }

    /**
     * Saving replaces the stored config, so each call in a test sets the state that the next built
     * activity sees.
     */
    private static void saveConfig(String json) throws Exception {
        AppSettingsStore.save(TestHost.context(), AppConfig.fromJson(new JSONObject(json)));
    }

    /**
     * LaunchActivity decides its route during setup. This returns the intent it started, or null
     * if it held the user on its own screen.
     */
    private static Intent launchAndGetNext() {
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void applicationRefusesToStartUnderAnUnlistedSignature() throws Exception {
        // attach is not public, so reflection gives the application its base context before
        // onCreate, as the system would. Under the test runner's signing, onCreate must throw with
        // exactly this message.
        CastXApplication app = new CastXApplication();
        java.lang.reflect.Method attach = Application.class.getDeclaredMethod("attach", android.content.Context.class);
        attach.setAccessible(true);
        attach.invoke(app, TestHost.context());
        try {
            app.onCreate();
            throw new AssertionError("CastXApplication started under an unlisted signature");
        } catch (SecurityException refused) {
            assertEquals("Application integrity check failed.", refused.getMessage());
        }
    }

    @Test
    public void firstRunRoutesToDeviceChoice() {
        Intent next = launchAndGetNext();
        assertEquals(DeviceChoiceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void deviceChoiceRoutesToAccessGateOrHome() throws Exception {
        DeviceChoiceActivity choice = Robolectric.buildActivity(DeviceChoiceActivity.class).setup().get();
        // Choosing TV with no access code goes straight to TvHomeActivity and stores the TV
        // choice. Choosing phone after saving a code routes to AccessEntryActivity instead. The
        // code sits under player here and at the top level in the next test, and both forms
        // trigger the gate.
        choice.findViewById(R.id.deviceChoiceTvCard).performClick();
        assertEquals(TvHomeActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
        assertTrue(DeviceModeStore.shouldUseTvUi(TestHost.context()));

        saveConfig("{\"player\":{\"accessCode\":\"4321\"}}");
        choice = Robolectric.buildActivity(DeviceChoiceActivity.class).setup().get();
        choice.findViewById(R.id.deviceChoicePhoneCard).performClick();
        assertEquals(AccessEntryActivity.class.getName(), shadowOf(choice).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessCodeIsCheckedAndRemembered() throws Exception {
        DeviceModeStore.saveSelection(TestHost.context(), DeviceModeStore.MODE_PHONE);
        saveConfig("{\"accessCode\":\"4321\"}");
        assertEquals(AccessEntryActivity.class.getName(), launchAndGetNext().getComponent().getClassName());

        // An empty submit and a wrong code each only set the error text and start nothing. " 4321
        // " is accepted, so spaces around the input are ignored. The stored grant makes the later
        // launch skip the gate.
        AccessEntryActivity gate = Robolectric.buildActivity(AccessEntryActivity.class).setup().get();
        TextView error = gate.findViewById(R.id.accessErrorText);
        EditText input = gate.findViewById(R.id.accessCodeInput);
        gate.findViewById(R.id.accessSubmitButton).performClick();
        assertEquals(gate.getString(R.string.access_code_empty), error.getText().toString());
        input.setText("1111");
        gate.findViewById(R.id.accessSubmitButton).performClick();
        assertEquals(gate.getString(R.string.access_code_wrong), error.getText().toString());
        assertNull(shadowOf(gate).getNextStartedActivity());

        input.setText(" 4321 ");
        gate.findViewById(R.id.accessSubmitButton).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AccessGateStore.isGranted(TestHost.context()));
        assertEquals(MainActivity.class.getName(), launchAndGetNext().getComponent().getClassName());
    }

    @Test
    public void maintenanceAndForcedUpdateStopTheRoute() throws Exception {
        DeviceModeStore.saveSelection(TestHost.context(), DeviceModeStore.MODE_PHONE);
        // Maintenance keeps LaunchActivity on its message and starts nothing.
        saveConfig("{\"maintenance\":true}");
        LaunchActivity held = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertNull(shadowOf(held).getNextStartedActivity());
        assertEquals(held.getString(R.string.launch_maintenance_message),
                ((TextView) held.findViewById(R.id.launchMessage)).getText().toString());

        // A forced update to 2.1.0 shows the server's message, and the action button opens the
        // download URL as an ACTION_VIEW intent.
        saveConfig("{\"forceUpdate\":true,\"appVersion\":\"2.1.0\",\"updateMessage\":\"حدّث\",\"downloadUrl\":\"https://example.com/app.apk\"}");
        LaunchActivity update = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals("حدّث", ((TextView) update.findViewById(R.id.launchMessage)).getText().toString());
        View button = update.findViewById(R.id.launchActionButton);
        button.performClick();
        Intent open = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/app.apk", open.getDataString());

        // A forced update to the installed version or an older one does not hold the user.
        saveConfig("{\"forceUpdate\":true,\"appVersion\":\"v2.0.4\"}");
        // The comparison is numeric per part and accepts a leading v: 2.0.10 beats v2.0.4 because
        // 10 > 4, which a plain string comparison would get wrong, while 1.9.9 does not.
        assertEquals(MainActivity.class.getName(), launchAndGetNext().getComponent().getClassName());
        assertTrue(LaunchActivity.isNewerVersion("2.0.10", "v2.0.4"));
        assertFalse(LaunchActivity.isNewerVersion("1.9.9", "v2.0.4"));
    }
}
