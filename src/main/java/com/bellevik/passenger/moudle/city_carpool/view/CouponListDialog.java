/*
 * Shows a full-screen list of coupons and reports the user's choice through CouponCheckedListener.
 * initView runs from onCreate, which the first show() triggers, and binds the list given to the
 * constructor once. Tapping a row passes its Coupon to the listener, and the decline button passes
 * null. Either tap then plays the hide animation and dismisses the dialog. Use showDialog rather
 * than show alone, so the pop-in animation is attached after the views exist.
 */
package com.bellevik.passenger.moudle.city_carpool.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevik.passenger.R;
import com.bellevik.passenger.model.service.CouponService;
import com.jalvivik.aframework.model.Coupon;

import java.math.BigDecimal;
import java.util.List;

public class CouponListDialog extends Dialog {
    private Context mContext;
    /**
     * The adapter reads this list on every call. Only the two-argument constructor sets it, so
     * with the one-argument constructor it stays null and the empty-state label keeps showing.
     */
    private List<Coupon> couponList;
    private View rootView;
    private TextView noCoupon;
    private ListView couponListView;
    /**
     * Receives the chosen coupon, or null from the decline button. While it is unset, tapping a
     * row or the decline button does nothing and does not close the dialog.
     */
    private CouponCheckedListener listener;
    private CouponService couponService;

    //修改选中优惠券监听器
    public void setCouponCheckedListener(CouponCheckedListener listener) {
        this.listener = listener;
    }

    public CouponListDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    public CouponListDialog(Context context, List<Coupon> couponList) {
        super(context);
        this.mContext = context;
        this.couponList = couponList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //无标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background together with the MATCH_PARENT layout below makes the
        // inflated layout cover the whole screen, so the root view stands in for the area outside
        // the panel.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_dialog_coupon_checked, null);
        setContentView(rootView);
        //设置对话框宽高
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        initView();
    }

    private void initView() {
        noCoupon = (TextView) findViewById(R.id.noCoupon);
        TextView unUseCouponBtn = (TextView) findViewById(R.id.unUserCouponBtn);
        //不使用优惠券按钮
        unUseCouponBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.couponChecked(null);
                    hideDialog();
                }
            }
        });
        couponListView = (ListView) findViewById(R.id.couponList);

        //对话框点击外围空白区域关闭对话框
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideDialog();
            }
        });

        //有可用优惠券时显示列表
        if (couponList != null && couponList.size() > 0) {
            couponListView.setAdapter(new MyAdapter());
            noCoupon.setVisibility(View.GONE);//隐藏“暂无可用优惠券”标签
        }
    }

    //显示对话框
    public void showDialog() {
        // show() runs onCreate on first use, and onCreate inflates rootView; setting the animation
        // before show() would find rootView null.
        show();
        rootView.setAnimation(AnimationUtils.loadAnimation(mContext, R.anim.pop_bottom));
    }

    //隐藏对话框
    public void hideDialog() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.hide_bottom);
        rootView.startAnimation(animation);
        // dismiss is called only when the slide-out animation ends, so the window stays up while
        // the view animates away.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }


    /**
     * Caches a row's two text views and stores itself as the row's tag, so recycled rows skip the
     * findViewById lookups.
     */
    static class ViewHolder {
        private TextView couponName;
        private TextView couponDeduction;

        public ViewHolder(View view) {
            couponName = (TextView) view.findViewById(R.id.couponName);
            couponDeduction = (TextView) view.findViewById(R.id.couponDeduction);
            view.setTag(this);
        }
    }

    class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater = LayoutInflater.from(mContext);

        public MyAdapter() {
        }

        @Override
        public int getCount() {
            return couponList.size();
        }


        @Override
        public Object getItem(int position) {
            return couponList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only new rows are inflated and given a holder; a recycled convertView already
            // carries its holder in the tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_coupon, null);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            final Coupon coupon = couponList.get(position);
            holder.couponName.setText(coupon.getName());
            StringBuilder deductionText = new StringBuilder();
            // Type 1 shows the deduction as a fixed amount followed by 元. Any other type treats
            // the deduction as a fraction and scales it by ten: 0.85 becomes 8.5 followed by 折.
            if (coupon.getType() == 1) {
                deductionText.append(coupon.getDeduction()).append("元");
            } else {
                deductionText.append(coupon.getDeduction().multiply(BigDecimal.TEN).doubleValue()).append("折");
            }
            holder.couponDeduction.setText(deductionText);
            // The click listener is reattached on every bind, so a recycled row reports the coupon
            // at its current position, held in the final local.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.couponChecked(coupon);
                        hideDialog();
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * 修改选中优惠券监听器
     */
    public interface CouponCheckedListener {
        void couponChecked(Coupon coupon);
    }
}
