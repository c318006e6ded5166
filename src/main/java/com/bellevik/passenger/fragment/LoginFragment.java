/*
 * Login screen fragment. onCreateView inflates the layout and wires ViewLogin, and
 * onActivityCreated then hands that view to the base class. A login click checks that the account
 * and code are non-empty, shows a loading dialog and calls LoginUtil.login. On success it
 * initializes AddressService, stores the parsed Customer in Settings, replaces the container with
 * MainFragment and clears MyApplication.isRelogin. A code request posts to the login-code URL and,
 * on success, starts a one-second countdown that shares recLen and endSeconds with the Runnable.
 */
package com.bellevik.passenger.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellevik.passenger.MyApplication;
import com.bellevik.passenger.R;
import com.bellevik.passenger.constants.UrlMapping;
import com.bellevik.passenger.model.Customer;
import com.bellevik.passenger.moudle.main.MainFragment;
import com.bellevik.passenger.route.AddressService;
import com.bellevik.passenger.utils.config.Settings;
import com.bellevik.passenger.view.ViewLogin;
import com.jalvivik.aframework.base.fragment.ProgressFragmentEx;
import com.jalvivik.aframework.config.CacheUtil;
import com.jalvivik.aframework.constants.BaseUrlMapping;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.util.ToastUtil;
import com.jalvivik.aframework.vendor.network.RequestOnceV2;
import com.jalvivik.aframework.vendor.network.RequestUtilV2;
import com.jalvivik.aframework.vendor.network.ResponseEntity;
import com.jalvivik.aframework.vendor.network.login.LoginEntity;
import com.jalvivik.aframework.vendor.network.login.LoginResponse;
import com.jalvivik.aframework.vendor.network.login.LoginUtil;
import com.jalvivik.aframework.widget.dialog.LoadingDialog;

import java.util.Map;

public class LoginFragment
        extends ProgressFragmentEx
{
    View rootView;
    ViewLogin viewLogin;

    /**
     * recLen counts countdown ticks since the last successful code request. endSeconds is the
     * countdown length in seconds.
     */
    private int recLen = 0;
    private int endSeconds = 60;

    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public void onDestroy()
    {
        // the countdown ends with the screen
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater , ViewGroup container , Bundle savedInstanceState)
    {
        // The layout is inflated with a null parent, so it is not attached here. rootView is
        // handed to the base class later through setContentView.
        rootView = inflater.inflate(R.layout.fragment_login , null);

        // initView must run after inflation because it looks up viewLogin inside rootView.
        initView();
        // The returned view comes from the base class. rootView is placed into it in
        // onActivityCreated.
        return super.onCreateView(inflater , container , savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // rootView is handed over before the base class runs its own onActivityCreated.
        setContentView(rootView);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void obtainData()
    {
        // Nothing is loaded here; the content is simply marked as shown.
        setContentShown(true);
    }

    private void initView()
    {
        viewLogin = (ViewLogin) rootView.findViewById(R.id.viewLogin);
        viewLogin.setOnLoginClickLisenter(new ViewLogin.OnLoginClickInterface() {
            @Override
            public void onLoginClick(String account , String code , boolean isRemItem)
            {
                // Each empty check returns before the loading dialog appears, so a failed check
                // leaves no dialog to hide.
                if (StringUtil.IsEmptyOrNullString(account))
                {
                    ToastUtil.show(getContext() , "请输入账号");
                    return;
                }

                if (StringUtil.IsEmptyOrNullString(code))
                {
                    ToastUtil.show(getContext() , "请输入验证码");
                    return;
                }

                LoadingDialog.getInstance().showLoading("正在登陆...");
                // The second constructor argument is passed as an empty string, and the entered
                // code goes in the third slot.
                LoginEntity loginEntity = new LoginEntity(account, "", code,
                        BaseUrlMapping.URL_LOGIN(),
                        "passenger",
                        "passenger");
                LoginUtil.login(getContext() , new LoginUtil.LoginListener()
                {
                    @Override
                    public void onLoginResult(LoginResponse loginResponse)
                    {
                        if (loginResponse.isSuccess())
                        {
                            loginSuccess(loginResponse);
                        }
                        else
                        {
                            ToastUtil.showLong(loginResponse.getTip());
                        }
                        // The dialog is hidden on both the success and the failure branch, once
                        // the result has arrived.
                        LoadingDialog.getInstance().hideLoading();
                    }
                } , loginEntity , isRemItem);
            }

            @Override
            public void onGetCodeClick(String phone)
            {
                getLoginCode(phone);
            }
        });

        // Prefills the account from the cached login, if there is one. A null user name becomes ""
        // so setAccount never receives null.
        LoginEntity loginEntity = CacheUtil.getLoginCache();
        if (loginEntity != null)
        {
            viewLogin.setAccount(loginEntity.getUserName() == null ? "" : loginEntity.getUserName());
        }
    }


    /**
     * 登录成功
     */
    private void loginSuccess(LoginResponse response)
    {
        //登录成功后，系统初始化
        AddressService.getInstance().init();
        // The response's user info is parsed into a Customer and stored before navigating. The
        // cached customer is therefore set by the time MainFragment replaces this fragment.
        Settings.getInstance().setCustomer(response.pareUserInfoToObject(Customer.class));

        getBaseActivity().replaceContainerFrame(new MainFragment());

        // The relogin flag is cleared only on this success path; the failure branch leaves it
        // untouched.
        MyApplication.isRelogin = false;

    }

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * fragment, so the ticks run on that thread.
     */
    Handler handler = new Handler();
    /**
     * One tick per second. After the first tick the button shows 59. On the 60th tick secondsLeft
     * is 0, the button is re-enabled and no further tick is posted. While viewLogin is null, ticks
     * keep rescheduling without counting toward the end.
     */
    Runnable runnable = new Runnable() {
        public void run()
        {
            recLen++;
            if (viewLogin != null)
            {
                int secondsLeft = endSeconds - recLen;
                if (secondsLeft > 0)
                {
                    viewLogin.setBtnGetCodeTimer(endSeconds - recLen);
                }
                else
                {
                    viewLogin.setBtnGetCodeEnable();
                    // removeCallbacks also drops any other pending copy of this Runnable, so every
                    // chain of ticks stops once one of them reaches zero.
                    handler.removeCallbacks(runnable);
                    return;
                }
            }

            // The Runnable reposts itself; the chain ends only through the return in the else
            // branch or through onDestroy.
            handler.postDelayed(this , 1000);

        }
    };

    private void getLoginCode(String phone)
    {
        LoadingDialog.getInstance().showLoading("正在获取验证码...");

        Map<String, String> params = new ArrayMap<>();
        // The phone number is sent under the "userName" key.
        params.put("userName", phone);

        RequestUtilV2.request(UrlMapping.URL_GET_LOGIN_CODE(),params,false,true,new RequestOnceV2.ResponseListener() {
            @Override
            public void onResponse(ResponseEntity response) {
                LoadingDialog.getInstance().hideLoading();
                if(response.isSuccess())
                {
                    handler.postDelayed(runnable , 1000);
                    // Resetting recLen makes the next tick show 59 (60 − 1). The countdown starts
                    // only when the response reports success.
                    recLen = 0;
                }

                // The server message is shown whether or not the request succeeded.
                ToastUtil.show(getContext() , response.getMsg());
            }
        });
    }

}
