/*
 * Turns a DialogType constant into a map of string keys (TYPE, TEXT1, TITLE, SUBTEXT and button
 * image file names) and passes that map with the caller's listener to a Dialog for display.
 * Callers use one of the two public buildDialog overloads, which hand off to the constant's own
 * buildDialog body; that body calls exactly one private builder. Each builder fills a new HashMap,
 * so calls share no state apart from the values read from the PrefManager singleton. Nearly all
 * builders end in dialog.show; the e-coupon redeem builder ends in showI2WDialog instead.
 */
package com.torrobex.sdk.ui;

import com.torrobex.sdk.manager.PrefManager;
import com.torrobex.sdk.ui.Dialog.OnDialogEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no instance state; every member used from outside is static, so the class is used without
 * creating an instance.
 */
public class DialogHelper {
    
    /**
     * Its %s is filled with the formatted expiry date computed in buildFirstClaimSuccessDialog, so
     * the placeholder must stay here if the wording changes.
     */
    private static final String FIRST_CLAIM_SUCCESS = "點數領取成功！點數有效期限至%s (共90天)。";
    
    /**
     * The e-coupon texts are used as they stand, except ECOUPON_REDEEM_REMIND, which is passed
     * through String.format.
     */
    private static final String ECOUPON_REDEEM = "我們會將商品兌換券寄送至您的電子郵件信箱：";
    private static final String ECOUPON_REDEEM_HINT = "請輸入Email地址";
    private static final String ECOUPON_REDEEM_INSUFFICIENT_POINTS = "哈囉！您的點數不足，無法兌換。";
    /**
     * Its single %s receives PrefManager's stored email in buildECouponRemindDialog; adding
     * another placeholder would make String.format throw for lack of an argument.
     */
    private static final String ECOUPON_REDEEM_REMIND = "已經將電子兌換券寄送至 %s，若您於三十分鐘內沒有收到，請與我們聯繫service@company.example";
    private static final String ECOUPON_REDEEM_FAILED = "系統連線異常，無法完成兌換商品，請稍後再試。";
    
    /**
     * The ringtone texts are placed in the map unchanged; none of them is a format string.
     */
    private static final String RINGTONE_REDEEM = "按下「確認兌換」後，手機鈴聲將下載至您的手機，並於下載成功後扣除點數。";
    private static final String RINGTONE_REDEEM_INSUFFICIENT_POINTS = "哈囉！您的點數不足，無法兌換。";
    private static final String RINGTONE_STREAMING_ERROR = "系統或網路連線異常，請稍後再試。";
    /**
     * Goes into the TITLE key, not TEXT1, because the downloading builder puts no TEXT1 in its
     * map.
     */
    private static final String RINGTONE_DOWNLOADING_TEXT = "下載中，請稍後。";
    private static final String RINGTONE_DOWNLOAD_SUCCESS = "兌換成功！鈴聲已下載至您手機中，請到「應用程式>設定>音效」設定鈴聲。";
    private static final String RINGTONE_ALREADY_REDEEM = "鈴聲已下載至您手機中，請到「應用程式>設定>音效」設定鈴聲。";
    private static final String RINGTONE_DOWNLOAD_FAILED = "系統連線異常，無法完成兌換鈴聲，請稍後再試。";
    /**
     * The paused and interrupted texts are the only ones shown with TYPE "1", paired with
     * keep/exit or yes/no button images.
     */
    private static final String RINGTONE_DOWNLOAD_PAUSED = "離開此畫面，將取消本次下載。";
    private static final String RINGTONE_DOWNLOAD_INTERRUPTED = "鈴聲已經中止下載，是否要繼續下載？";
    
    private static final String SERVER_OR_NETWORK_ERROR = "系統或網路連線異常，請稍後再試。";
    
    /**
     * The FBLOGIN title and subtext pairs fill the TITLE and SUBTEXT keys, which only the TYPE
     * "4", "5" and "6" builders use; FBLOGIN_SUCCESS goes into TEXT1 of a plain TYPE "0" map.
     */
    private static final String FBLOGIN_TITLE = "登入會員";
    private static final String FBLOGIN_SUBTEXT = "領取點數需要先登入會員，我們非常重視您的隱私，當您用facebook帳號登入時，我們只會取得您的email作為寄送商品兌換券之用，不會以您的名義發表貼文、按讚或是標記，請您放心。";
    private static final String FBLOGIN_LATER_TITLE = "稍後再登入";
    private static final String FBLOGIN_LATER_SUBTEXT = "提醒您，尚未領取的點數，我們將為您保留30天。";
    private static final String FBLOGIN_SUCCESS = "facebook 帳號登入成功！接下來將為您領取點數。";
    private static final String FBLOGIN_FAILED_TITLE = "登入失敗";
    private static final String FBLOGIN_FAILED_SUBTEXT = "請確認facebook App是否為最新版本、網路連線是否正常。提醒您，必須完成會員登入才可以領取點數。";
    
    /**
     * CLAIM_SUCCESS_TITLE is used as a TITLE with no SUBTEXT, unlike FBLOGIN_LATER, which shares
     * TYPE "6".
     */
    private static final String CLAIM_SUCCESS_TITLE = "領取點數成功。";
    private static final String CLAIM_FAILED = "系統連線異常，無法完成點數領取，請稍後再試。";
    
    /**
     * Each constant overrides the abstract buildDialog, so choosing the dialog is a virtual call
     * on the enum value rather than a switch; a new constant will not compile until it gives its
     * own body.
     */
    public enum DialogType {
        /**
         * This and most other constants ignore displayText; only FB_REFERRAL, LINE_REFERRAL and
         * BASE_APP_ENGAGE pass it on.
         */
        FIRST_CLAIM_SUCCESS {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildFirstClaimSuccessDialog(dialog, mDialogCallBack);
            }
        },
        /**
         * The only constant whose builder calls showI2WDialog instead of show.
         */
        ECOUPON_REDEEM {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildECouponRedeemDialog(dialog, mDialogCallBack);
            }
        },
        ECOUPON_REDEEM_INSUFFICIENT_POINTS {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildECouponRedeemInsufficientPointsDialog(dialog, mDialogCallBack);
            }
        },
        ECOUPON_REMIND {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildECouponRemindDialog(dialog, mDialogCallBack);
            }
        },
        ECOUPON_REDEEM_FAILED {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildECouponRedeemFailedDialog(dialog, mDialogCallBack);
            }
        },
        RINGTONE_REDEEM {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildRingtoneRedeemDialog(dialog, mDialogCallBack);
            }
        },
        RINGTONE_REDEEM_INSUFFICIENT_POINTS {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildRingtoneRedeemInsufficientPointsDialog(dialog, mDialogCallBack);
            }
        },
        RINGTONE_STREAMING_ERROR {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildRingtoneStreamingErrorDialog(dialog, mDialogCallBack);
            }
        },
        /**
         * The constant is named RINGTONE_DOWNLOADING but its builder is buildDownloadingDialog;
         * the map it builds has no button images.
         */
        RINGTONE_DOWNLOADING {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildDownloadingDialog(dialog, mDialogCallBack);
            }
        },
        
        RINGTONE_DOWNLOAD_SUCCESS {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildRingtoneDownloadSuccessDialog(dialog, mDialogCallBack);
            }
        },
        RINGTONE_ALREADY_REDEEM {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildRingtoneAlreadyRedeemDialog(dialog, mDialogCallBack);
            }
        },
        RINGTONE_DOWNLOAD_FAILED {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildRingtoneDownloadFailedDialog(dialog, mDialogCallBack);
            }
        },
        RINGTONE_DOWNLOAD_PAUSED {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildRingtoneDownloadPausedDialog(dialog, mDialogCallBack);
            }
        },
        RINGTONE_DOWNLOAD_INTERRUPTED {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildRingtoneDownloadInterruptedDialog(dialog, mDialogCallBack);
            }
        },
        SERVER_OR_NETWORK_ERROR {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildServerOrNetworkErrorDialog(dialog, mDialogCallBack);
            }
        },
        /**
         * displayText becomes the dialog's TEXT1 as given, so the caller supplies the whole
         * message.
         */
        FB_REFERRAL {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildFBReferralDialog(dialog, mDialogCallBack, displayText);
            }
        },
        /**
         * Differs from FB_REFERRAL only in the OK button image files its builder sets.
         */
        LINE_REFERRAL {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildLineReferralDialog(dialog, mDialogCallBack, displayText);
            }
        },
        /**
         * Like the two referral constants, it shows the caller's displayText with OK and cancel
         * images.
         */
        BASE_APP_ENGAGE {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildBaseAppEngageDialog(dialog, mDialogCallBack, displayText);
            }
        },
        /**
         * The four FB_LOGIN constants cover prompt, postpone, success and failure. Their builders
         * use TYPE "4", "6", "0" and "5" respectively.
         */
        FB_LOGIN {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildFBLoginDialog(dialog, mDialogCallBack);
            }
        },
        FB_LOGIN_LATER {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildFBLoginLaterDialog(dialog, mDialogCallBack);
            }
        },
        FB_LOGIN_SUCCESS {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildFBLoginSuccessDialog(dialog, mDialogCallBack);
            }
        },
        FB_LOGIN_FAILED {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildFBLoginFailedDialog(dialog, mDialogCallBack);
            }
        },
        /**
         * CLAIM_SUCCESS shares TYPE "6" with FB_LOGIN_LATER but sets no SUBTEXT.
         */
        CLAIM_SUCCESS {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildClaimSuccessDialog(dialog, mDialogCallBack);
            }
        },
        CLAIM_FAILED {
            @Override
            public void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
                buildClaimFailedDialog(dialog, mDialogCallBack);
            }
        };
        
        /**
         * Receives a nullable displayText; only the three text-taking constants read it.
         */
        public abstract void buildDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText);
    }
    
    /**
     * Passes null as displayText. Used with FB_REFERRAL, LINE_REFERRAL or BASE_APP_ENGAGE, this
     * puts a null TEXT1 into the map, which HashMap accepts. Use the four-argument overload for
     * those three.
     */
    public static void buildDialog(Dialog dialog, DialogType dialogType, OnDialogEventListener mDialogCallBack) {
        dialogType.buildDialog(dialog, mDialogCallBack, null);
    }
    
    /**
     * Same dispatch with caller text; constants that ignore displayText behave exactly as with the
     * three-argument overload.
     */
    public static void buildDialog(Dialog dialog, DialogType dialogType, String displayText, OnDialogEventListener mDialogCallBack) {
        dialogType.buildDialog(dialog, mDialogCallBack, displayText);
    }
    
    /**
     * Reads the claim time from PrefManager, adds the validity period and formats the result into
     * the TYPE "0" message.
     */
    private static void buildFirstClaimSuccessDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        // The stored value is used as epoch milliseconds, since it is passed straight to
        // Date.setTime.
        long time = PrefManager.getInstance().getClaimServerTime();
        // The long suffix is required: 7776000000 exceeds int range, so without it the literal
        // would not compile. It equals 90 × 24 × 60 × 60 × 1000; a stored time of 1,000 ms yields
        // 7,776,001,000 ms.
        time = time + 7776000000l; // 90 days
        Date date = new Date();
        date.setTime(time);
        // SimpleDateFormat uses the default locale and time zone, so the printed day depends on
        // the device's zone settings. A new formatter is created on each call, so no instance is
        // shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        String formatTime = sdf.format(date);
        
        // TYPE "0" maps in this class always carry TEXT1 plus the OK normal/active images and no
        // cancel images.
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", String.format(FIRST_CLAIM_SUCCESS, formatTime));
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * The only builder with a text hint and a disabled-OK image; its TYPE is "7".
     */
    private static void buildECouponRedeemDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();

        paraMap.put("TYPE", "7");
        paraMap.put("TEXT1", ECOUPON_REDEEM);
        // TEXT1_HINT is set only here, alongside the TEXT1 message.
        paraMap.put("TEXT1_HINT", ECOUPON_REDEEM_HINT);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_confirm_eCoupon_nm.png");            
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_confirm_eCoupon_at.png");
        // NON_OK_ACTION_NORMAL_IMAGE appears in no other builder. It is a single gray image, with
        // no active counterpart.
        paraMap.put("NON_OK_ACTION_NORMAL_IMAGE", "btn_confirm_gray.png");              
        paraMap.put("CANCEL_ACTION_NORMAL_IMAGE", "btn_cancel_fb_nm.png");             
        paraMap.put("CANCEL_ACTION_ACTIVE_IMAGE", "btn_cancel_fb_at.png");
        dialog.showI2WDialog(paraMap.get("TYPE"), paraMap, mDialogCallBack);
    }
    
    /**
     * Same layout as the other TYPE "0" builders; only the message constant differs.
     */
    private static void buildECouponRedeemInsufficientPointsDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", ECOUPON_REDEEM_INSUFFICIENT_POINTS);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * Reads the stored email from PrefManager each time it runs, so the message reflects the
     * current stored value.
     */
    private static void buildECouponRemindDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        // The email is the sole argument to the format string.
        paraMap.put("TEXT1", String.format(ECOUPON_REDEEM_REMIND, PrefManager.getInstance().getEmail()));
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    private static void buildECouponRedeemFailedDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", ECOUPON_REDEEM_FAILED);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TYPE "2" confirmation dialog with confirm and cancel images and a fixed message, unlike the
     * referral builders, which take caller text.
     */
    private static void buildRingtoneRedeemDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "2");
        paraMap.put("TEXT1", RINGTONE_REDEEM);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_confirm_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_confirm_at.png");
        paraMap.put("CANCEL_ACTION_NORMAL_IMAGE", "btn_cancel_nm.png");
        paraMap.put("CANCEL_ACTION_ACTIVE_IMAGE", "btn_cancel_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * Same content as the e-coupon insufficient-points dialog, since both constants hold the same
     * text.
     */
    private static void buildRingtoneRedeemInsufficientPointsDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", RINGTONE_REDEEM_INSUFFICIENT_POINTS);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * Shares its message text with buildRingtoneStreamingErrorDialog but is reached from a
     * separate constant.
     */
    private static void buildServerOrNetworkErrorDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", SERVER_OR_NETWORK_ERROR);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * Plain TYPE "0" error dialog with only an OK button.
     */
    private static void buildRingtoneStreamingErrorDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", RINGTONE_STREAMING_ERROR);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * Sets only TYPE and TITLE, so the map carries no TEXT1 and no button image keys.
     */
    private static void buildDownloadingDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        // TYPE "3" is used by this builder alone in this class.
        paraMap.put("TYPE", "3");
        paraMap.put("TITLE", RINGTONE_DOWNLOADING_TEXT);
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TYPE "0" success message with OK images only.
     */
    private static void buildRingtoneDownloadSuccessDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", RINGTONE_DOWNLOAD_SUCCESS);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * Same layout as the download-success dialog with a message that omits the success prefix.
     */
    private static void buildRingtoneAlreadyRedeemDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", RINGTONE_ALREADY_REDEEM);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TYPE "0" failure message with OK images only.
     */
    private static void buildRingtoneDownloadFailedDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", RINGTONE_DOWNLOAD_FAILED);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");            
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TYPE "1" with keep and exit images; the listener receives the user's choice through the OK
     * and cancel actions.
     */
    private static void buildRingtoneDownloadPausedDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "1");
        paraMap.put("TEXT1", RINGTONE_DOWNLOAD_PAUSED);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_music_keep_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_music_keep_at.png");   
        paraMap.put("CANCEL_ACTION_NORMAL_IMAGE", "btn_music_exit_nm.png");                
        paraMap.put("CANCEL_ACTION_ACTIVE_IMAGE", "btn_music_exit_at.png");  
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * Same TYPE "1" layout as the paused dialog, with yes/no images.
     */
    private static void buildRingtoneDownloadInterruptedDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "1");
        paraMap.put("TEXT1", RINGTONE_DOWNLOAD_INTERRUPTED);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_yes_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_yes_at.png");   
        paraMap.put("CANCEL_ACTION_NORMAL_IMAGE", "btn_no_nm.png");                
        paraMap.put("CANCEL_ACTION_ACTIVE_IMAGE", "btn_no_at.png");  
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TEXT1 comes straight from displayText, so a null from the three-argument overload ends up as
     * a null value here.
     */
    private static void buildFBReferralDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "2");
        paraMap.put("TEXT1", displayText);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_fb_s_nm.png");            
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_fb_s_at.png");
        paraMap.put("CANCEL_ACTION_NORMAL_IMAGE", "btn_cancel_nm.png");              
        paraMap.put("CANCEL_ACTION_ACTIVE_IMAGE", "btn_cancel_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }

    /**
     * Identical to buildFBReferralDialog apart from the two OK image files.
     */
    private static void buildLineReferralDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "2");
        paraMap.put("TEXT1", displayText);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_line_s_nm.png");            
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_line_s_at.png");
        paraMap.put("CANCEL_ACTION_NORMAL_IMAGE", "btn_cancel_nm.png");              
        paraMap.put("CANCEL_ACTION_ACTIVE_IMAGE", "btn_cancel_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * Same TYPE "2" shape as the referral builders with its own OK image pair.
     */
    private static void buildBaseAppEngageDialog(Dialog dialog, OnDialogEventListener mDialogCallBack, String displayText) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "2");
        paraMap.put("TEXT1", displayText);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_cpa_gp_nm.png");            
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_cpa_gp_at.png");
        paraMap.put("CANCEL_ACTION_NORMAL_IMAGE", "btn_cancel_nm.png");              
        paraMap.put("CANCEL_ACTION_ACTIVE_IMAGE", "btn_cancel_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TYPE "4" with TITLE and SUBTEXT instead of TEXT1, plus login and cancel image pairs.
     */
    private static void buildFBLoginDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "4");
        paraMap.put("TITLE", FBLOGIN_TITLE);
        paraMap.put("SUBTEXT", FBLOGIN_SUBTEXT);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_fb_login_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_fb_login_at.png");
        paraMap.put("CANCEL_ACTION_NORMAL_IMAGE", "btn_fb_login_cancel_nm.png");
        paraMap.put("CANCEL_ACTION_ACTIVE_IMAGE", "btn_fb_login_cancel_at.png");
        
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TYPE "6" with TITLE and SUBTEXT and only OK images, so the map has no cancel action.
     */
    private static void buildFBLoginLaterDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "6");
        paraMap.put("TITLE", FBLOGIN_LATER_TITLE);
        paraMap.put("SUBTEXT", FBLOGIN_LATER_SUBTEXT);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_login_later_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_login_later_at.png");
        
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * Plain TYPE "0" notice after a successful login, OK button only.
     */
    private static void buildFBLoginSuccessDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", FBLOGIN_SUCCESS);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TYPE "5" with the same key set as the login prompt; the OK images are the try-again pair and
     * the cancel images are the same files the e-coupon redeem dialog uses.
     */
    private static void buildFBLoginFailedDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "5");
        paraMap.put("TITLE", FBLOGIN_FAILED_TITLE);
        paraMap.put("SUBTEXT", FBLOGIN_FAILED_SUBTEXT);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_try_again_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_try_again_at.png");
        paraMap.put("CANCEL_ACTION_NORMAL_IMAGE", "btn_cancel_fb_nm.png");
        paraMap.put("CANCEL_ACTION_ACTIVE_IMAGE", "btn_cancel_fb_at.png");
        
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TYPE "6" with only a TITLE, no SUBTEXT, and OK images.
     */
    private static void buildClaimSuccessDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "6");
        paraMap.put("TITLE", CLAIM_SUCCESS_TITLE);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        
        dialog.show(paraMap, mDialogCallBack);
    }
    
    /**
     * TYPE "0" failure message with OK images only.
     */
    private static void buildClaimFailedDialog(Dialog dialog, OnDialogEventListener mDialogCallBack) {
        Map<String, String> paraMap = new HashMap<String, String>();
        paraMap.put("TYPE", "0");
        paraMap.put("TEXT1", CLAIM_FAILED);
        paraMap.put("OK_ACTION_NORMAL_IMAGE", "btn_ok_nm.png");
        paraMap.put("OK_ACTION_ACTIVE_IMAGE", "btn_ok_at.png");
        dialog.show(paraMap, mDialogCallBack);
    }
    
}
