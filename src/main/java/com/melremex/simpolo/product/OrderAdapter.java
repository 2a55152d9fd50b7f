/*
 * Renders one row per product of the chosen order form, showing collection, design and size next
 * to an editable box count. The box counts live in a list passed in by PlaceOrderActivity and
 * shared with it by index, so row i edits entry i. Each edit writes the parsed number back into
 * that list and asks the activity to recompute the total. Rows are recycled through a holder
 * cached in the row view's tag.
 */
package com.melremex.simpolo.product;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.melremex.simpolo.R;

import java.util.ArrayList;

public class OrderAdapter extends ArrayAdapter<ProductModel> implements View.OnClickListener{

    private ArrayList<ProductModel> dataSet;
    private PlaceOrderActivity mContext;
    /**
     * Index-aligned with dataSet: entry i holds the box count for product i, with 0 meaning none.
     * The activity holds the same list object, so writes made here are seen there.
     */
    private ArrayList<Integer> boxList;

    // View lookup cache
    private static class ViewHolder {
        TextView textCollection,textDesign,textCategory;
        EditText editBox;
    }

    public OrderAdapter(ArrayList<ProductModel> data, ArrayList<Integer> box_list, PlaceOrderActivity context) {
        super(context, R.layout.view_place_order, data);
        this.dataSet = data;
        this.mContext = context;
        this.boxList = box_list;
    }

    @Override
    public void onClick(View v) {
        int position=(Integer) v.getTag();
        ProductModel dataModel= getItem(position);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductModel dataModel = getItem(position);
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Child views are inflated and looked up only for a new row; a recycled row reuses the
        // holder saved in its tag.
        if (convertView == null) {

            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.view_place_order, parent, false);


            viewHolder.textCollection= convertView.findViewById(R.id.textCollection);
            viewHolder.textDesign= convertView.findViewById(R.id.textDesign);
            viewHolder.textCategory= convertView.findViewById(R.id.textCategory);
            viewHolder.editBox= convertView.findViewById(R.id.editBox);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The position is stored on the field itself so the text watcher below reads the row this
        // view currently shows, which changes as rows are recycled.
        viewHolder.editBox.setTag(position);
        // A count of 0 is shown as an empty field rather than "0".
        viewHolder.editBox.setText(boxList.get(position) == 0 ? "" : String.valueOf(boxList.get(position)));
        viewHolder.textCollection.setText(dataModel.getCollection());
        viewHolder.textDesign.setText(dataModel.getDesign_name());
        viewHolder.textCategory.setText(dataModel.getCategory_size());

        viewHolder.editBox.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String index = viewHolder.editBox.getTag().toString();
                String val = s.toString();
                int sendVal = 0;
                // Empty text counts as 0 boxes; otherwise the text is parsed, e.g. "12" stores 12
                // at this row's index, and the activity then re-sums the whole list.
                if (!val.equals(""))
                    sendVal = Integer.valueOf(val);

                boxList.set(Integer.valueOf(index),sendVal);
                mContext.updateTotalView(boxList);
            }
        });
        return convertView;
    }
}
