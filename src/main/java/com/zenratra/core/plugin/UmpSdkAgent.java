/*
 * Wraps the UMP consent library in static calls. Setters store the debug, geography, test device,
 * under-age and auto-show options in static fields. init builds request parameters from those
 * fields and asks for the current consent information; when a form is available it loads the form
 * and, with auto-show on, shows it. The consent information and the loaded form stay in static
 * fields, which showForm, showFormNoStatus and the status getters read later. Each stage reports
 * to the one static UmpListener, whose onFormCallback codes are 0 for form available, 1 for form
 * not available, 2 for consent not required and 3 for no loaded form.
 */
package com.zenratra.core.plugin;

import android.app.Activity;

import com.zenratra.utils.LogUtils;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * All state is static, so one configuration, one consent record and one loaded form are shared by
 * every caller and activity in the process.
 */
public class UmpSdkAgent {
    /**
     * Public and also settable through setIsDebug; it is read only when init builds its
     * parameters.
     */
    public static boolean isDebug = false;
    /**
     * Read at each callback rather than captured at init, so a listener set or replaced after init
     * still gets later events; while it is null, events are only logged.
     */
    private static UmpListener umpListener = null;
    /**
     * Determine if code execute consent collection automatically after the form is loaded
     * 表单加载成功后，是否自动展示表单
     * default is true(默认true为自动展示表单),false为用户自行展示表单
     */
    private static boolean isAutoShow = true;

    /**
     * Passed to ConsentRequestParameters as the under-age-of-consent tag, default is false
     */
    private static boolean tagForUnderAgeOfConsent = false;
    /**
     * Debug geography used in debug mode
     */
    private static int debugGeographyEea = ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
    /**
     * test on Mobile devicesId
     */
    private static String testDevice = "D1156379038C777949FA6B118D55D971";
    /**
     * Null until init runs; while it is null, getConsentStatus and isConsentFormAvailable return
     * UNKNOWN and false.
     */
    private static ConsentInformation consentInformation;
    /**
     * Set only by a successful form load and never cleared, so a later init that loads a new form
     * replaces it; while it is null, both show methods report code 3.
     */
    private static ConsentForm consentform;

    /**
     * initialize sdk
     *
     * @param activity
     */
    public static void init(Activity activity) {
        LogUtils.d("UmpSdkAgent -- init -- UMP初始化开始");
        // Parameters come from the static settings as they are right now, so setters called after
        // init only affect the next init.
        ConsentRequestParameters params = null;
        if (isDebug) {
            LogUtils.d("UmpSdkAgent -- init -- 测试环境");
            // The debug geography and test device apply only on this branch; in release mode both
            // are ignored.
            ConsentDebugSettings debugSettings = new ConsentDebugSettings.Builder(activity)
                    .setDebugGeography(debugGeographyEea)
                    .addTestDeviceHashedId(testDevice)
                    .build();
            params = new ConsentRequestParameters
                    .Builder()
                    .setConsentDebugSettings(debugSettings)
                    .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
                    .build();
        } else {
            LogUtils.d("UmpSdkAgent -- init -- 线上环境");
            params = new ConsentRequestParameters
                    .Builder()
                    .setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent)
                    .build();
        }
        LogUtils.d("UmpSdkAgent -- requestConsentInfoUpdate -- 开始请求用户状态");
        // Stored before the request is sent, so the getters already work while the update is
        // pending.
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The listener first hears of the successful update, then gets an
                        // availability code, 0 or 1.
                        LogUtils.d("UmpSdkAgent -- onConsentInfoUpdateSuccess 用户状态获取成功 ConsentStatus:" + getConsentStatus());
                        if (umpListener != null) {
                            umpListener.onConsentInfoUpdateSuccess();
                        }
                        // Code 0 here is followed by a load attempt, while code 1 ends the flow
                        // until the next init.
                        if (consentInformation.isConsentFormAvailable()) {
                            LogUtils.d("UmpSdkAgent -- 表单可用");
                            if (umpListener != null) {
                                umpListener.onFormCallback(0, "Form Available");
                            }

                            LogUtils.d("UmpSdkAgent -- loadForm-- 表单可用，开始加载表单 ");
                            // The activity passed to init is also the one used to show the form
                            // under auto-show.
                            UserMessagingPlatform.loadConsentForm(
                                    activity,
                                    new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                                        @Override
                                        public void onConsentFormLoadSuccess(ConsentForm consentform_) {
                                            // Stored before the listener call, so a listener may
                                            // call showForm from inside onConsentFormLoadSuccess.
                                            consentform = consentform_;
                                            LogUtils.d("UmpSdkAgent -- onConsentFormLoadSuccess 表单加载成功");
                                            if (umpListener != null) {
                                                umpListener.onConsentFormLoadSuccess(consentform_);
                                            }
                                            if (isAutoShow) {
                                                LogUtils.d("UmpSdkAgent -- 自动展示表单");
                                                // showForm still checks the status, so auto-show
                                                // only displays the form when consent is REQUIRED;
                                                // otherwise the listener gets code 2.
                                                showForm(activity);
                                            } else {
                                                LogUtils.d("UmpSdkAgent -- 用户自行展示表单");

                                            }
                                        }
                                    }
                                    , new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                                        @Override
                                        public void onConsentFormLoadFailure(FormError formError) {
                                            // The error is logged only when present but is passed
                                            // to the listener even when null.
                                            if (formError != null) {
                                                LogUtils.d("UmpSdkAgent -- loadForm-- onConsentFormLoadFailure 表单加载失败 code:" + formError.getErrorCode() + " error:" + formError.getMessage());
                                            }
                                            if (umpListener != null) {
                                                umpListener.onConsentFormLoadFailure(formError);
                                            }
                                        }
                                    });
                        } else {
                            LogUtils.d("UmpSdkAgent -- 表单不可用");
                            if (umpListener != null) {
                                umpListener.onFormCallback(1, "Form not Available");
                            }
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        if (formError != null) {
                            LogUtils.d("UmpSdkAgent -- onConsentInfoUpdateFailure 用户状态获取失败 code:" + formError.getErrorCode() + " error:" + formError.getMessage());
                        }
                        if (umpListener != null) {
                            umpListener.onConsentInfoUpdateFailure(formError);
                        }
                    }
                });
    }

    /**
     * call method, show the form to user if consent is required.
     *
     * @param activity
     */
    public static void showForm(Activity activity) {
        // Any status other than REQUIRED stops here with code 2, including UNKNOWN before init;
        // the numeric status is appended to the message.
        if (getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED) {
            LogUtils.d("UmpSdkAgent -- 不展示表单，已进行过UMP弹窗");
            if (umpListener != null) {
                umpListener.onFormCallback(2, "Form not Show agin" + getConsentStatus());
            }
            return;
        }
        // The status check comes first, so a REQUIRED status with no loaded form yields code 3.
        if (consentform != null) {
            consentform.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {
                    // formError is forwarded to the listener whether or not it is null.
                    if (formError != null) {
                        LogUtils.d("UmpSdkAgent -- onConsentFormDismissed 表单关闭 " + " code:" + formError.getErrorCode() + " error:" + formError.getMessage());
                    }
                    if (umpListener != null) {
                        umpListener.onConsentFormDismissed(formError);
                    }
                }
            });
        } else {
            LogUtils.d("UmpSdkAgent -- 表单是空的");
            if (umpListener != null) {
                umpListener.onFormCallback(3, "Form is null");
            }
        }
    }

    /**
     * 展示表单，没有条件判断
     *
     * @param activity
     */
    public static void showFormNoStatus(Activity activity) {
        // Same show path as showForm but without the REQUIRED check, so a loaded form can be shown
        // again after consent was already given.
        if (consentform != null) {
            consentform.show(activity, new ConsentForm.OnConsentFormDismissedListener() {
                @Override
                public void onConsentFormDismissed(FormError formError) {
                    if (formError != null) {
                        LogUtils.d("UmpSdkAgent -- onConsentFormDismissed 表单关闭 " + " code:" + formError.getErrorCode() + " error:" + formError.getMessage());
                    }
                    if (umpListener != null) {
                        umpListener.onConsentFormDismissed(formError);
                    }
                }
            });
        } else {
            LogUtils.d("UmpSdkAgent -- 表单是空的");
            if (umpListener != null) {
                umpListener.onFormCallback(3, "Form is null");
            }
        }
    }

    /**
     * @return the current consent status, or 0 if not initialized
     */
    public static int getConsentStatus() {
        if (consentInformation != null) {
            return consentInformation.getConsentStatus();
        }
        // Init has not run.
        return ConsentInformation.ConsentStatus.UNKNOWN;
    }

    /**
     * @return if or not form can show
     */
    public static boolean isConsentFormAvailable() {
        // Returns false before init rather than failing on the null field.
        if (consentInformation != null) {
            return consentInformation.isConsentFormAvailable();
        }
        return false;
    }

    /**
     * whether using debug
     *
     * @param debug set true to use the debug settings
     */
    public static void setIsDebug(boolean debug) {
        // Takes effect at the next init, which picks debug or release parameters from it.
        isDebug = debug;
    }

    /**
     * Read when a form finishes loading, not at init, so it can still change until that callback
     * runs; false leaves display to showForm or showFormNoStatus.
     */
    public static void setIsAutoShow(boolean show) {
        isAutoShow = show;
    }

    /**
     * Set whether the user is under the age of consent
     * default is false
     *
     * @param tfoc
     */
    public static void setTagForUnderAgeOfConsent(boolean tfoc) {
        // Sent with the next init request, in both debug and release mode.
        tagForUnderAgeOfConsent = tfoc;
    }

    /**
     * set device ID
     * the test device needs to be set up before calling init to make it effective.
     */
    public static void setTestDevice(String testDeviceId) {
        // Used only when isDebug is true at init.
        testDevice = testDeviceId;
    }

    /**
     * Set the debug geography used in debug mode
     * ConsentDebugSettings.DebugGeography
     * The DebugGeography constants are:
     * DEBUG_GEOGRAPHY_DISABLED
     * DEBUG_GEOGRAPHY_EEA
     * DEBUG_GEOGRAPHY_NOT_EEA
     * 默认为DEBUG_GEOGRAPHY_EEA。如果需要测试是否在竞域外，需要修改为DEBUG_GEOGRAPHY_NOT_EEA
     *
     * @param eegType
     */
    public static void setDebugGeographyEea(int eegType) {
        // Read only at init, and only in debug mode.
        debugGeographyEea = eegType;
    }

    /**
     * Set callback interface
     * after the form is presented to the user and is closed,onConsentFormDismissed will be called.
     *
     * @param listener
     */
    public static void setUmpListener(UmpListener listener) {
        // Replaces any earlier listener; one listener receives every event.
        umpListener = listener;
    }

}
