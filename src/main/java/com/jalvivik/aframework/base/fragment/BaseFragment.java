package com.jalvivik.aframework.base.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.jalvivik.aframework.base.BaseApplication;
import com.jalvivik.aframework.base.activity.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment base: parameters handed over by class name (BaseApplication.transferParam), the
 * EventBus messages of the app, and jumps to another fragment on the activity's back stack.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        getBaseApplication().removeTransferParamListener(getClass().getName(), this);
        super.onDestroy();
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    public BaseApplication getBaseApplication() {
        return BaseApplication.instance();
    }

    public void setTransferParamListener() {
        getBaseApplication().addTransferParamListener(getClass().getName(), this);
    }

    public void onTransferParam(FragmentParam fragmentParam) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMessageEvent(FragmentParam fragmentParam) {
    }

    /**
     * The id of the container view that holds this fragment.
     */
    public int getContainerResourcesId() {
        return getId();
    }

    /**
     * Shows the fragment named by "className" in the container "layoutId" (this fragment's by
     * default), with the bundle as its arguments, on the activity's back stack.
     */
    public void jump(Bundle bundle) {
        Fragment fragment = Fragment.instantiate(getContext(), bundle.getString("className"), bundle);
        getBaseActivity().getSupportFragmentManager().beginTransaction()
                .add(bundle.getInt("layoutId", getContainerResourcesId()), fragment)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }
}
