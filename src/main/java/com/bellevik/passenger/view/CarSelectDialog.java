/*
 * Shows a titled dialog listing car types, each row with an image, a name and an editable count
 * that minus and plus buttons step down or up. The caller's list of maps is the shared state: the
 * adapter reads each row's "name", "carImg" and "carNumber" keys and writes edited counts back
 * into the same maps, and setData can overwrite counts by row index. Pressing the confirm button
 * dismisses the dialog and passes one JSON object per row, holding its index and current count, to
 * the registered listener. The no-argument constructor leaves the dialog and adapter null, so
 * show, hide and setData then do nothing.
 */
package com.bellevik.passenger.view;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bellevik.passenger.R;
import com.jalvivik.aframework.widget.dialog.BaseDialog;

import java.util.List;
import java.util.Map;

public class CarSelectDialog
{
    // 按钮点击事件监听器
    public interface ButtonClickListener
    {
        void onButtonClick(JSONArray array);
    }

    /**
     * Row maps shared with the adapter: the same list object is handed to it, so counts edited in
     * the rows are visible here when confirm builds its result.
     */
    List<Map<String, Object>> list;

    RadioDialogAdapter adapter;

    // 注入上下文
    Context context;

    // Dialog对象
    BaseDialog dialog;

    int[] checkes;

    // 按钮点击事件监听
    private ButtonClickListener mButtonListener = null;

    /**
     * Only one listener is kept; a later call replaces the earlier one, and null turns the
     * callback off.
     */
    public void setButtonClickListener(ButtonClickListener listener)
    {
        mButtonListener = listener;
    }

    public CarSelectDialog()
    {
    }

    public CarSelectDialog(Context context, List<Map<String, Object>> list)
    {
        this.context = context;
        this.list = list;
        this.createDialog();
    }

    /**
     * Forwards to the adapter, which overwrites counts in the shared maps by row index; does
     * nothing when no dialog was built.
     */
    public void setData(JSONArray array)
    {
        if (adapter != null)
        {
            adapter.setData(array);
        }
    }

    /**
     * Needs context and list set first, since the adapter, the list view and the confirm handler
     * all use them.
     */
    private void createDialog()
    {
        adapter = new RadioDialogAdapter(context, list);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);

        BaseDialog.Builder customBuilder = new BaseDialog.Builder(context);
        customBuilder.setTitle("选择车辆").setContentView(listView).setNegativeButton("确认选择", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Dismissing first is harmless to the result, since the counts live in the list's
                // maps rather than in the row views.
                dialog.dismiss();
                JSONArray array = new JSONArray();

                // Every row is reported, including rows whose count is empty or zero, with the
                // keys setData reads.
                for (int i = 0; i < list.size(); i++)
                {
                    JSONObject object = new JSONObject();
                    object.put("index", i);
                    object.put("carNumber", list.get(i).get("carNumber"));

                    array.add(object);
                }

                if (mButtonListener != null)
                {
                    // Example: three rows holding "2", "" and "0" give
                    // [{index:0,carNumber:"2"},{index:1,carNumber:""},{index:2,carNumber:"0"}];
                    // each value is whatever the map holds, which after any edit is the typed
                    // text.
                    mButtonListener.onButtonClick(array);
                }
            }
        });

        dialog = customBuilder.create();
    }

    public void show()
    {
        if (dialog != null)
        {
            dialog.show();
        }
    }

    public void hide()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    /**
     * Binds each map in the list to a row view; only the two-argument constructor sets the list
     * and inflater that getCount and getView need.
     */
    public static class RadioDialogAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater = null;

        Context context;

        List<Map<String, Object>> list;

        public RadioDialogAdapter()
        {

        }

        public RadioDialogAdapter(Context context)
        {

        }

        public RadioDialogAdapter(Context context, List<Map<String, Object>> list)
        {
            this.context = context;
            this.list = list;
            this.mInflater = LayoutInflater.from(context);
        }

        /**
         * Each element's "index" picks the row map to overwrite, so an index outside the list
         * makes List.get throw; a null array skips the loop but still refreshes the rows.
         */
        public void setData (JSONArray array)
        {
            if (array != null)
            {
                for (int i = 0; i < array.size(); i++)
                {
                    JSONObject object = array.getJSONObject(i);
                    list.get(object.getInteger("index")).put("carNumber", object.getString("carNumber"));
                }
            }

            // Makes visible rows call getView again and re-read the updated maps.
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return list.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            final ViewHolder holder;

            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.select_car_item, null);
                holder.carImg = (ImageView) convertView.findViewById(R.id.car_img);
                holder.increaseBtn = (ImageView) convertView.findViewById(R.id.increase_btn);
                holder.decreaseBtn = (ImageView) convertView.findViewById(R.id.decrease_btn);
                holder.carNumber = (EditText) convertView.findViewById(R.id.car_number);
                holder.carType = (TextView) convertView.findViewById(R.id.car_type);
                // The watcher writes every text change back into the map of the row's current
                // position. Confirm therefore reads typed values, not just values set by the
                // buttons.
                holder.carNumber.addTextChangedListener(new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        holder.map.put("carNumber", s.toString());
                    }
                });

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            // Bound on every call, since a recycled row may now show a different position.
            holder.map = list.get(position);
            // Each map must hold a String under "name", an Integer resource id under "carImg" and
            // a String or null under "carNumber", or these casts fail.
            holder.carType.setText((String) holder.map.get("name"));
            holder.carImg.setImageResource((Integer) holder.map.get("carImg"));
            // Because holder.map was reassigned first, the watcher fired by this setText writes
            // into this position's map, not into the row the view showed before; a null count is
            // shown as empty text and written back as "".
            holder.carNumber.setText((String) holder.map.get("carNumber"));

            // Click listeners are replaced on every bind; they act through the holder, whose text
            // field belongs to this row.
            holder.decreaseBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (holder.carNumber.getText().toString() != null && !holder.carNumber.getText().toString().equals(""))
                    {
                        // Example: "3" becomes 2, while "1" and "0" both become 0, so the count
                        // never goes below zero; an empty field is left as it is.
                        int count = Integer.parseInt(holder.carNumber.getText().toString()) - 1 > 0 ? Integer.parseInt(holder.carNumber.getText().toString()) - 1 : 0;
                        holder.carNumber.setText(count + "");
                    }
                }
            });

            holder.increaseBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (holder.carNumber.getText().toString() != null && !holder.carNumber.getText().toString().equals(""))
                    {
                        // There is no upper bound: "3" becomes 4. An empty field is not started at
                        // 1 but left empty.
                        int count = Integer.parseInt(holder.carNumber.getText().toString()) + 1;
                        holder.carNumber.setText(count + "");
                    }
                }
            });

            return convertView;
        }

    }

    /**
     * Cached in the row view's tag; map points at the data of the row's current position, so the
     * text watcher created once per view writes to the right row.
     */
    static class ViewHolder
    {
        Map<String, Object> map;

        public ImageView carImg;

        public ImageView increaseBtn;

        public ImageView decreaseBtn;

        public EditText carNumber;

        TextView carType;
    }

}
