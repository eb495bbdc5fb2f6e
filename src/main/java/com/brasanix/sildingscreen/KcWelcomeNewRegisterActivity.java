/*
 * Registers a new account from a phone number. The screen pre-fills the number from the telephony
 * service. The register button builds a signed request bundle and hands it to KcCoreService, while
 * a receiver listens for the "com.kc.logic.register" broadcast. handleKcBroadcast turns the JSON
 * reply into a handler message, and handleBaseMessage, driven by mBaseHandler, dismisses the
 * progress dialog and shows the matching dialog. A self-reposting countdown message refreshes the
 * progress text once a second, and dialog buttons either keep this screen for a retry or open
 * KC2011 and finish it.
 */
package com.brasanix.sildingscreen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bribevio.R;
import com.brasanix.CustomDialog;
import com.brasanix.DfineAction;
import com.brasanix.KC2011;
import com.brasanix.KcBaseActivity;
import com.brasanix.KcBaseLibActivity;
import com.brasanix.KcUtil;
import com.keepc.base.CustomLog;
import com.keepc.base.KcApplication;
import com.keepc.base.KcCoreService;
import com.keepc.base.KcMd5;
import com.keepc.base.KcUserConfig;
import com.keepc.base.Resource;
import com.keepc.json.me.JSONObject;

public class KcWelcomeNewRegisterActivity extends KcBaseActivity {

    /** The Constant TAG. */
    private static final String TAG = "KcWelcomeMainActivity";

    /** The Constant ILLEGAL_PHONE_NUMBER. */
    private static final String ILLEGAL_PHONE_NUMBER = "0000000000";

    /** Java对象 到Android定义的XML的映射 */
    private EditText mEditText_newnumber;

    /** Java对象 到Android定义的XML的映射 */
    private Button registerBtn;



    /**
     * Shows msgString in a one-button dialog from handleBaseMessage.
     */
    private final int MSG_SHOWOK = 1;

    /** Message id for the progress dialog countdown. */
    private static final char MSG_ID_UpdateProgressDialog = 'e';
    private final int MSG_ID_REGISTERFAILURE = 2;

    private final int MSG_ID_REGISTEROLDUSER = 3;

    private final int MSG_ID_REGISTERSUCC = 4;

    private final char MSG_ID_Show_Succeed_Message = 5;
    private final char MSG_ID_Show_Fail_Message = 6;

    /** The msg string. */
    private String msgString = null;

    /** The progress percent. */
    private int progressPercent = 30;

    /** The start time. */
    private Long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kc_welcome_manual_register);
        initTitleNavBar();
        mTitleTextView.setText("注册");
        showLeftNavaBtn();
        KcApplication.getInstance().addActivity(this);
        init();
    }

    private void init() {
        mEditText_newnumber = (EditText) findViewById(R.id.welcome_manual_number_etv);
        // A null number leaves the field empty. getPhoneNumber is queried again for the comparison
        // and for the text rather than cached.
        if (getPhoneNumber() != null)
        mEditText_newnumber.setText((getPhoneNumber().equals(ILLEGAL_PHONE_NUMBER)) ? ""
                : getPhoneNumber());
        setEditTextTextSize(mEditText_newnumber);
        mEditText_newnumber.setOnFocusChangeListener(mTextFocusListener);
        registerBtn = (Button) findViewById(R.id.welcome_manual_register_btn);
        registerBtn.setVisibility(View.VISIBLE);
        registerBtn.setOnClickListener(mGetValidateCode);
    }
    @Override
    protected void HandleLeftNavBtn() {
        super.HandleLeftNavBtn();
    }

    /**
     * Moves the hint into the view's tag while the field has focus and restores it on blur, so the
     * hint vanishes while typing; restoring reads the tag, so a focus gain must come first.
     */
    private View.OnFocusChangeListener mTextFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            EditText myText = (EditText) v;
            if (hasFocus) {
                String hintStr = myText.getHint().toString();
                myText.setTag(hintStr);
                myText.setHint("");
            } else {
                String hintStr = myText.getTag().toString();
                myText.setHint(hintStr);
            }
        }

    };



    /** The result. */
    boolean result = true;


    /**
     * With an account and a non-blank Resource.loginmsg it shows that message with a go-to-login
     * button. With an account but no message it shows the old-user text, and without an account it
     * shows nothing.
     */
    public void isGetAccount() {
        if (KcUserConfig.checkHasAccount(mContext)
                && Resource.loginmsg != null && Resource.loginmsg.trim().length() > 0) {
            KcUtil.showMessageDialog(R.string.welcome_main_registersucc_title,
                    Resource.loginmsg,
                    0,
                    new mGOACMainActivity(), mContext,
                    getResources().getString(R.string.welcome_main_registersucc_gologin),
                    new mcancelGOACMainActivity());
        } else if (KcUserConfig.checkHasAccount(mContext)) {
            registerOldUser(getResources().getString(R.string.welcome_main_olduser));
        }
    }

    /**
     * Shows the registration failure dialog.
     */
    public void registerFailure(String msg) {
        // The first button only dismisses the progress dialog so the user can try again; the
        // second opens KC2011 through blUserRegFail.
        KcUtil.showMessageDialog(
                R.string.welcome_main_registerfailure_title, msg,
                0, new mGORegister(),
                new blUserRegFail(), mContext, "重新领取", "开始体验");
    }

    // 页移
    private class blUserRegFail implements DialogInterface.OnClickListener {
        /**
         * Exceptions from starting KC2011 are only printed, and this activity then stays open.
         */
        public void onClick(DialogInterface v, int id) {
            try {
                Intent intent = new Intent();
                intent.setClass(mContext, KC2011.class);
                startActivity(intent);
                KcWelcomeNewRegisterActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // 页移
    private class mcancelGOACMainActivity implements  DialogInterface.OnCancelListener{
        public void onCancel(DialogInterface v) {
            try {
                Intent intent = new Intent();
                intent.setClass(mContext, KC2011.class);
                startActivity(intent);
                KcWelcomeNewRegisterActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class mGOACMainActivity implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface v, int id) {
            try {
                Intent intent = new Intent();
                intent.setClass(mContext, KC2011.class);
                startActivity(intent);
                KcWelcomeNewRegisterActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves the user on this screen; only the progress dialog is closed.
     */
    private class mGORegister implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface v, int id) {
            dismissProgressDialog();
        }
    }

    /**
     * Shows the dialog for an already registered user.
     */
    public void registerOldUser(String msg) {
        KcUtil.showMessageDialog(R.string.welcome_main_registersucc_title,
                msg,
                0,
                new mGOACMainActivity(),
                mContext,
                getResources().getString(R.string.welcome_main_registersucc_gologin),
                new mcancelGOACMainActivity());
    }


    /**
     * The earlier receiver is unregistered first so repeated taps do not stack receivers, and the
     * new one is registered before the service starts so its broadcast cannot arrive unheard.
     */
    private void registerAccount(Bundle bundle) {
        unregisterKcBroadcast();
        //注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.kc.logic.register");
        kcBroadcastReceiver = new KcBaseLibActivity.KcBroadcastReceiver();
        registerReceiver(kcBroadcastReceiver, filter);
        Intent intent = new Intent(this, KcCoreService.class);
        intent.putExtras(bundle);
        startService(intent);
    }



    private Long nowTime;

    /**
     * Waits up to 30 seconds for an account and reports the result.
     */
    public void register() {
    	// Polls the account once a second for up to 30 seconds; if the account appears on the
    	// fourth check, the loop exits after about three seconds. The outcome goes through
    	// sendShowDialogMessage so the dialogs are built in handleBaseMessage.
    	new Thread(new Runnable(){
    		public void run() {
    			 try {
                     nowTime = System.currentTimeMillis();
                     while ((System.currentTimeMillis() - nowTime) < 30000) {
                         if (KcUserConfig.checkHasAccount(mContext))
                             break;
                         else {
                             try {
                                 Thread.sleep(1000);
                             } catch (InterruptedException e) {
                                 e.printStackTrace();
                             }
                         }
                     }
                     // Logs elapsed milliseconds since the button press under action 2003, the
                     // same code handleKcBroadcast uses.
                     Resource.appendJsonAction(2003,
                             System.currentTimeMillis() - startTime);
                     dismissProgressDialog();
                     progressPercent = 30;
                     // With the dialog reference null, the countdown case stops reposting itself.
                     mProgressDialog = null;
                     if (KcUserConfig.checkHasAccount(mContext)
                             && Resource.loginmsg != null
                             && Resource.loginmsg.trim().length() > 0) {
                         sendShowDialogMessage(MSG_ID_REGISTERSUCC,
                                 Resource.loginmsg);
                     } else if (KcUserConfig.checkHasAccount(mContext)) {
                         sendShowDialogMessage(MSG_ID_REGISTEROLDUSER,
                                 getResources()
                                         .getString(
                                                 R.string.welcome_main_olduser));
                     } else {
                         sendShowDialogMessage(MSG_ID_REGISTERFAILURE,
                                 getResources()
                                         .getString(
                                                 R.string.welcome_main_registerfailure));
                     }
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
    		}
    	}).start();
       
    }

    /**
     * A logged-in user goes straight to KC2011. Otherwise spaces are stripped and at least 11
     * characters are required, so "138 0013 8000" becomes eleven digits and passes.
     */
    private View.OnClickListener mGetValidateCode = new View.OnClickListener() {
        public void onClick(View view) {
            if (isLogin()) {
                finish();
                Intent intent = new Intent();
                intent.setClass(mContext, KC2011.class);
                startActivity(intent);
            } else {
                String phonenumber = mEditText_newnumber.getText().toString().replaceAll(" ",
                        "");
                if (phonenumber == null || phonenumber.length() < 11) {
                    mToast.show("请输入新手机号", Toast.LENGTH_SHORT);
                } else {
                    dismissProgressDialog();
                    progressPercent = 30;
                    loadProgressDialog("注册中，请稍候 ..." + "(" + progressPercent + ")");
                    // Not cancelable, so only the reply, a result dialog or the back key removes
                    // it.
                    mProgressDialog.setCancelable(false);
                    // Starts the once-a-second countdown in handleBaseMessage.
                    mBaseHandler.sendEmptyMessage(MSG_ID_UpdateProgressDialog);
                    startTime = System.currentTimeMillis();
                    // Logs the start time in whole seconds under action 1002, while 2003 later
                    // logs milliseconds elapsed.
                    Resource.appendJsonAction(1002,
                            startTime / 1000);
                    String action = "com.kc.logic.register";
                    Bundle bundle = new Bundle();
                    bundle.putString("action", action);
                    bundle.putString("phone", phonenumber);
                    bundle.putString("invite",
                            DfineAction.invite);
                    // The sign is KcMd5 of the stripped number followed by a fixed suffix, so it
                    // changes with every number.
                    bundle.putString("sign",KcMd5.md5(phonenumber
                            + "SIGN_SALT_PLACEHOLDER"));
                    registerAccount(bundle);
                }
            }
        }
    };

    @Override
    protected void handleKcBroadcast(Context context, Intent intent) {
        super.handleKcBroadcast(context,intent);
        String jStr = intent.getStringExtra("msg");
        Message message = mBaseHandler.obtainMessage();
        Bundle bundle = new Bundle();
        try {
            Resource.appendJsonAction(2003,
                    System.currentTimeMillis() - startTime);
            JSONObject jData = new JSONObject(jStr);
            if (jData.getString("result").equals("0")) {
                bundle.putString("title",getResources().getString(R.string.kc_alt));
                bundle.putString("message",getResources().getString(R.string.register_successsumbitmsg));
                message.what = MSG_ID_Show_Succeed_Message;
            } else {
                bundle.putString("title",getResources().getString(R.string.kc_alt));
                bundle.putString("message",jData.getString("reason"));
                message.what = MSG_ID_Show_Fail_Message;
            }
        } catch (Exception e) {
            e.printStackTrace();
            bundle.putString("title",getResources().getString(R.string.kc_alt));
            bundle.putString("message","注册失败，请稍后再试！");
            message.what = MSG_ID_Show_Fail_Message;
        }
        message.setData(bundle);
        mBaseHandler.sendMessage(message);
    }

    @Override
    protected void handleBaseMessage(Message msg) {
        super.handleBaseMessage(msg);
        switch (msg.what) {
            case MSG_SHOWOK:
                // msgString is read when the message is handled, not when it is sent.
                new CustomDialog.Builder(mContext)
                        .setTitle(R.string.lb_alter)
                        .setMessage(msgString)
                        .setPositiveButton(
                                "确定",
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create().show();
                break;
            case MSG_ID_REGISTERSUCC:
                // The success case ignores the message payload; isGetAccount reads
                // Resource.loginmsg again.
                dismissProgressDialog();
                isGetAccount();
                break;
            case MSG_ID_REGISTERFAILURE:
                dismissProgressDialog();
                // The failure and old-user cases read the text that sendShowDialogMessage stored
                // under "msg".
                registerFailure(msg.getData().getString("msg"));
                break;

            case MSG_ID_REGISTEROLDUSER:
                dismissProgressDialog();
                registerOldUser(msg.getData().getString("msg"));
                break;

            // Starting from 30, each tick lowers the number by one until it shows 1 and stays
            // there. It reposts itself after 1000 ms only while mProgressDialog is non-null, so
            // the chain ends once the dialog is cleared.
            case MSG_ID_UpdateProgressDialog:
                if (progressPercent > 1) {
                    progressPercent--;
                }
                if (mProgressDialog != null) {
                    mProgressDialog.setMessage("注册中，请稍候 ..." + "("
                            + progressPercent + ")");
                    mBaseHandler.sendEmptyMessageDelayed(
                            MSG_ID_UpdateProgressDialog, 1000);
                }

                break;
            case MSG_ID_Show_Succeed_Message:
            // Both outcomes from handleKcBroadcast share one display path; only the bundled title
            // and message differ.
            case MSG_ID_Show_Fail_Message:
                dismissProgressDialog();
                String title = msg.getData().getString("title");
                String message = msg.getData().getString(
                        "message");

                showMessageDialog(title, message, false);
                break;
            default:
                break;
        }
    }

    /**
     * getLine1Number may return null or an unusable value, which init handles; the caller needs
     * permission to read the phone state.
     */
    public String getPhoneNumber() {
        CustomLog.i(TAG, "ServiceRegister.getPhoneNumber()...");

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * Wraps the text under the "msg" key that the failure and old-user cases in handleBaseMessage
     * read back.
     */
    private void sendShowDialogMessage(int messageId, String msg) {
        Message message = mBaseHandler.obtainMessage();
        message.what = messageId;
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        message.setData(bundle);
        mBaseHandler.sendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Back resets the countdown and finishes the activity, yet the key still goes on to the base
     * class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            dismissProgressDialog();
            progressPercent = 30;

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

}
