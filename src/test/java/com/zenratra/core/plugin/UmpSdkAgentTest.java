/*
 * Tests UmpSdkAgent's consent flow by recording each UmpListener callback, in order, as a short
 * string in heard, then comparing that sequence and the consent status after init or showForm.
 * Before each test the cached consent information of both the agent and UserMessagingPlatform is
 * cleared, the agent is given debug, auto-show, EEA defaults and this listener, and the activity
 * is launched. Individual tests change the geography, auto-show or the ads application id
 * meta-data before calling init.
 */
package com.zenratra.core.plugin;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvatix.library.GameTestSupport;
import com.google.android.ump.ConsentDebugSettings.DebugGeography;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation.ConsentStatus;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UmpSdkAgentTest extends GameTestSupport {
    /**
     * JUnit creates a new instance for each test, so the list starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void freshConsent() throws Exception {
        // Cached consent information and form from an earlier test would otherwise skip the
        // update.
        resetStatics(UmpSdkAgent.class, "consentInformation", "consentform");
        resetStatics(UserMessagingPlatform.class, "consentInformation");
        // Defaults each test can override before init: debug on, auto-show on, not under age, EEA
        // geography.
        UmpSdkAgent.setIsDebug(true);
        UmpSdkAgent.setIsAutoShow(true);
        UmpSdkAgent.setTagForUnderAgeOfConsent(false);
        UmpSdkAgent.setDebugGeographyEea(DebugGeography.DEBUG_GEOGRAPHY_EEA);
        UmpSdkAgent.setUmpListener(new UmpListener() {
            @Override
            public void onConsentInfoUpdateSuccess() {
                heard.add("updateSuccess");
            }

            @Override
            public void onConsentInfoUpdateFailure(FormError formError) {
                heard.add("updateFailure:" + formError.getErrorCode());
            }

            @Override
            public void onFormCallback(int code, String message) {
                heard.add("form:" + code);
            }

            @Override
            public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                heard.add("loadSuccess");
            }

            @Override
            public void onConsentFormLoadFailure(FormError formError) {
                heard.add("loadFailure");
            }

            @Override
            public void onConsentFormDismissed(FormError formError) {
                heard.add("dismissed");
            }
        });
        // Launched last, so every test already has an activity to hand to init.
        launch();
    }

    @Test
    public void initInTheEeaLoadsAndShowsTheForm() {
        UmpSdkAgent.init(activity);
        idle();

        // With auto-show in the EEA the form is loaded, shown and dismissed, leaving the status
        // OBTAINED.
        assertEquals(asList("updateSuccess", "form:0", "loadSuccess", "dismissed"), heard);
        assertEquals(ConsentStatus.OBTAINED, UmpSdkAgent.getConsentStatus());
    }

    @Test
    public void initOutsideTheEeaHasNoForm() {
        UmpSdkAgent.setDebugGeographyEea(DebugGeography.DEBUG_GEOGRAPHY_NOT_EEA);
        UmpSdkAgent.init(activity);
        idle();

        // Outside the EEA the form code is 1 and no form is loaded, so the status is NOT_REQUIRED.
        assertEquals(asList("updateSuccess", "form:1"), heard);
        assertEquals(ConsentStatus.NOT_REQUIRED, UmpSdkAgent.getConsentStatus());
    }

    @Test
    public void withoutAutoShowTheFormWaitsForShowForm() {
        UmpSdkAgent.setIsAutoShow(false);
        UmpSdkAgent.init(activity);
        idle();
        // Without auto-show the flow stops after loading, with the status still REQUIRED until
        // showForm runs.
        assertEquals(asList("updateSuccess", "form:0", "loadSuccess"), heard);
        assertEquals(ConsentStatus.REQUIRED, UmpSdkAgent.getConsentStatus());

        UmpSdkAgent.showForm(activity);
        idle();
        assertEquals("dismissed", heard.get(3));
        assertEquals(ConsentStatus.OBTAINED, UmpSdkAgent.getConsentStatus());
    }

    @Test
    public void showFormOnlyWhileConsentIsRequired() {
        // Before init both calls answer at once, without an idle: showForm with code 2 and
        // showFormNoStatus with code 3.
        UmpSdkAgent.showForm(activity);
        UmpSdkAgent.showFormNoStatus(activity);
        assertEquals(asList("form:2", "form:3"), heard);
        assertEquals(0, UmpSdkAgent.getConsentStatus());
        assertFalse(UmpSdkAgent.isConsentFormAvailable());

        UmpSdkAgent.init(activity);
        idle();
        heard.clear();
        // After init the status is OBTAINED, so showForm again answers 2, while showFormNoStatus
        // still shows the form and it is dismissed.
        UmpSdkAgent.showForm(activity);
        UmpSdkAgent.showFormNoStatus(activity);
        idle();
        assertEquals(asList("form:2", "dismissed"), heard);
        assertTrue(UmpSdkAgent.isConsentFormAvailable());
    }

    @Test
    public void failedUpdateReachesTheListener() {
        // Removing the ads application id makes the update fail with error code 1, and the status
        // stays UNKNOWN.
        setMetaData("com.google.android.gms.ads.APPLICATION_ID", null);
        UmpSdkAgent.init(activity);
        idle();

        assertEquals(asList("updateFailure:1"), heard);
        assertEquals(ConsentStatus.UNKNOWN, UmpSdkAgent.getConsentStatus());
    }
}
