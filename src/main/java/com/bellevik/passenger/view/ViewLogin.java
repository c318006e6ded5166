/*
 * A phone and verification-code login form that checks the input locally and passes every real
 * action to the OnLoginClickInterface the host registers. The get-code button first checks the
 * number with StringUtil.isMobile. The login button first needs the agreement box ticked. The
 * protocol link opens the register-protocol page in HybridActivity. The host also drives the
 * get-code button's countdown look through setBtnGetCodeTimer and setBtnGetCodeEnable.
 */
package com.bellevik.passenger.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevik.passenger.R;
import com.bellevik.passenger.utils.config.Settings;
import com.jalvivik.aframework.base.MyActivityManager;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.vendor.amc_hybrid.activity.HybridActivity;
import com.jalvivik.aframework.widget.toasty.ToastyUtil;

/**
 * Description 登陆界面
 */
public class ViewLogin extends LinearLayout implements View.OnClickListener {

    private EditText editAccount;
    private EditText editCode;
    private CheckBox registerProtocolCb;
    private TextView registerProtocolBtn;
    private Button btnGetCode;
    boolean editPasswordState = false;
    /**
     * 点击登陆监听
     */
    private OnLoginClickInterface mLoginInterface;
    /**
     * Set only by the two-argument constructor.
     */
    private Context mContext;

    public void setOnLoginClickLisenter(OnLoginClickInterface lisenter) {
        mLoginInterface = lisenter;
    }

    public ViewLogin(Context context) {
        super(context);
    }
    /**
     * 构造函数
     *
     * @param context 上下文
     * @param attrs   属性集
     */
    public ViewLogin(Context context, AttributeSet attrs) {
        // Only this constructor inflates view_login and binds the fields. A view built by either
        // of the other two has null fields, so its setters and clicks would fail.
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_login, this, true);
        initView();
    }

    public ViewLogin(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 初始化views
     */
    private void initView() {
        editAccount = (EditText) this.findViewById(R.id.editAccount);
        editCode = (EditText) this.findViewById(R.id.editCode);
        registerProtocolCb = (CheckBox) this.findViewById(R.id.registerProtocolCb);
        registerProtocolBtn = (TextView) this.findViewById(R.id.registerProtocolBtn);
        registerProtocolBtn.setOnClickListener(this);
        btnGetCode = (Button) this.findViewById(R.id.btnGetCode);
        btnGetCode.setOnClickListener(this);
        Button btnLogin = (Button) this.findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(this);
    }

    /**
     * 登录
     */
    private void login() {
        String account = editAccount.getText().toString();
        String code = editCode.getText().toString();
        // Always true here, so the host always gets autoLogin set to true.
        boolean autoLogin = true;
        // With no listener registered, a login tap does nothing after the agreement check.
        if (mLoginInterface != null) {
            mLoginInterface.onLoginClick(account, code, autoLogin);
        }
    }

    /**
     * 设置用户账号
     *
     * @param account
     */
    public void setAccount(String account) {
        // The null check lets this run even on an instance whose fields were never bound.
        if (editAccount != null) {
            editAccount.setText(account);
        }
    }


    /**
     * The view keeps no timer of its own. It shows whatever count the caller passes (for example
     * 60 gives "60秒后获取") and disables the button until setBtnGetCodeEnable is called.
     */
    public void setBtnGetCodeTimer(int timer) {
        btnGetCode.setText(timer + "秒后获取");
        btnGetCode.setTextColor(getResources().getColor(R.color.res_text_primary));
        btnGetCode.setEnabled(false);
        btnGetCode.setBackgroundColor(getResources().getColor(R.color.res_disabled));
    }

    public void setBtnGetCodeEnable(){
        btnGetCode.setText("获取验证码");
        btnGetCode.setTextColor(getResources().getColor(R.color.white));
        btnGetCode.setEnabled(true);
        // This restores the drawable background that setBtnGetCodeTimer had replaced with a flat
        // color.
        btnGetCode.setBackgroundResource(R.drawable.res_btn_primary);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnGetCode:
                String mobile = editAccount.getText().toString();
                // An invalid number only shows a warning, and the host is not called.
                if(!StringUtil.isMobile(mobile)){
                    ToastyUtil.showWarning("请输入正确的手机号码！");
                }else{
                    if (mLoginInterface != null) {
                        mLoginInterface.onGetCodeClick(editAccount.getText().toString());
                    }
                }
                break;
            case R.id.registerProtocolBtn:
                // The URL is the configured domain followed by the protocol path. Nothing opens
                // when that path is blank.
                if(!StringUtil.isBlank(Settings.getInstance().getRegisterProtocol())){
                    String url = BaseSettings.getInstance().getDomainUrl() + Settings.getInstance().getRegisterProtocol();
                    Intent intent = new Intent(MyActivityManager.getInstance().currentActivity(), HybridActivity.class);
                    intent.putExtra("url", url);
                    MyActivityManager.getInstance().currentActivity().startActivity(intent);
                }
                break;
            case R.id.btnLogin:
                // The agreement box must be ticked before login() reads the fields and calls the
                // host.
                if(!registerProtocolCb.isChecked()){
                    ToastyUtil.showWarning("请先阅读并同意注册协议！");
                }else{
                    login();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 登录接口
     */
    public interface OnLoginClickInterface {
        // 点击登陆
        void onLoginClick(String phone, String code, boolean autoLogin);
        // 获取验证码
        void onGetCodeClick(String phone);
    }
}
