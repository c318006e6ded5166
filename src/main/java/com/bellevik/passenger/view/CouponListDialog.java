/*
 * Full-screen dialog sliding in from the bottom that lists the coupons passed to its constructor,
 * each row showing the coupon's name and its deduction as an amount or as a discount. Tapping a
 * row sends that coupon to the registered listener, tapping the "no coupon" control sends null,
 * and tapping the root view slides the dialog out and dismisses it. The list adapter is only
 * installed when the list is non-null and non-empty; otherwise the no-coupon view stays visible.
 * Choosing a coupon or none does not close the dialog by itself.
 */
package com.bellevik.passenger.view;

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
import com.bellevik.passenger.model.Coupon;
import com.bellevik.passenger.model.service.CouponService;

import java.util.List;

public class CouponListDialog extends Dialog
{
    private Context mContext;

    private ListView couponListView;

    private TextView noCoupon;

    private CouponService couponService;

    private List<Coupon> couponList;

    private View rootView;

    /**
     * One listener at a time; its couponChecked receives null when the user chooses to use no
     * coupon.
     */
    private CouponCheckedListener listener;

    public interface CouponCheckedListener
    {
        void couponChecked(Coupon coupon);
    }

    public void setCouponCheckedListener(CouponCheckedListener listener)
    {
        this.listener = listener;
    }

    public CouponListDialog(Context context)
    {
        super(context);

        mContext = context;
    }

    /**
     * The list reference is stored, and the adapter reads it again on every getCount and getView
     * call.
     */
    public CouponListDialog(Context context, List<Coupon> list)
    {
        super(context);

        mContext = context;
        couponList = list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.view_dialog_coupon_checked, null);
        setContentView(rootView);

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        initView();
    }

    private void initView()
    {
        TextView noCoupon = (TextView) findViewById(R.id.noCoupon);
        TextView unUseCouponBtn = (TextView) findViewById(R.id.unUserCouponBtn);
        unUseCouponBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (listener != null)
                {
                    // null means that no coupon is chosen; the dialog is left open.
                    listener.couponChecked(null);
                }
            }
        });
        couponListView = (ListView) findViewById(R.id.couponList);

        // The root view fills the window, so taps that no child view handles reach it and close
        // the dialog.
        rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideDialog();
            }
        });

        // With a null or empty list no adapter is set and the noCoupon view stays shown.
        if (couponList != null && couponList.size() > 0)
        {
            couponListView.setAdapter(new MyAdapter());

            noCoupon.setVisibility(View.GONE);
        }
    }

    public void showDialog()
    {
        show();
        // onCreate runs during the first show, so rootView exists only once show has been called.
        rootView.setAnimation(AnimationUtils.loadAnimation(mContext,R.anim.pop_bottom));
    }

    public void hideDialog()
    {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.hide_bottom);
        rootView.startAnimation(animation);

        // dismiss runs only when the slide-out ends, so the dialog stays visible while it
        // animates.
        animation.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });
    }

    /**
     * The constructor stores the holder in the view's tag, which getView later reads back.
     */
    static class ViewHolder
    {
        private TextView couponName;

        private TextView couponDeduction;

        public ViewHolder(View root)
        {
            couponName = (TextView) root.findViewById(R.id.couponName);
            couponDeduction = (TextView) root.findViewById(R.id.couponDeduction);

            root.setTag(this);
        }
    }

    class MyAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;

        public MyAdapter()
        {
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount()
        {
            return couponList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return couponList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.list_item_coupon, null);
                convertView.setTag(new ViewHolder(convertView));
            }
            // The holder comes from the tag, set either just above or when the recycled view was
            // first inflated.
            ViewHolder holder = (ViewHolder) convertView.getTag();

            final Coupon coupon = couponList.get(position);
            holder.couponName.setText(coupon.getName());
            StringBuilder deductionText = new StringBuilder();
            // 类型1为金额抵扣，其余按折扣显示
            if (coupon.getType() == 1) {
                deductionText.append(coupon.getDeduction()).append("元");
            } else {
                deductionText.append(coupon.getDeduction().doubleValue() * 10.0).append("折");
            }
            holder.couponDeduction.setText(deductionText);

            // Set on every bind because recycled views are reused for other positions; the final
            // coupon captured here is the one at this position.
            convertView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (listener != null)
                    {
                        listener.couponChecked(coupon);
                    }
                }
            });

            return convertView;
        }
    }

}
