/*
 * Supplies product rows to a list widget. getView inflates the row layout only when there is no
 * view to recycle, keeps a holder in the view's tag, and has setContentView fill it from the item
 * at that position. Each row shows a square thumbnail from the image host and the product name. It
 * also shows the current price with the numeric part coloured red, and the original price struck
 * through. The adapter keeps the caller's list reference rather than a copy of the list.
 */
package com.melnevan.tianshui.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.melnevan.tianshui.R;
import com.melnevan.tianshui.http.HomeClient;
import com.melnevan.tianshui.model.ProductListItem;
import com.melnevan.tianshui.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ProductListAdapter extends BaseAdapter {
    private List<ProductListItem> mInformationList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    private int selectedItem;

    public ProductListAdapter(Context context, List<ProductListItem> informationList) {
        super();
        mContext = context;
        mInformationList = informationList;

        // mLayoutInflater is always null at this point in the constructor, so the inflater is
        // always fetched from the context's system service.
        if (mLayoutInflater == null) {
            mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list shows zero rows.
        return mInformationList != null ? mInformationList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mInformationList != null ? mInformationList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when it moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductListViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_shop_product_list, null);
            viewHolder = new ProductListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            // A recycled view still carries the holder it got when first inflated, so no id
            // lookups are repeated.
            viewHolder = (ProductListViewHolder) convertView.getTag();
        }

        setContentView(viewHolder, position);
        return convertView;
    }

    private void setContentView(final ProductListViewHolder viewHolder, final int position) {
        if (mInformationList != null && mInformationList.size() > 0) {
            ProductListItem information = mInformationList.get(position);

            // The thumbnail size is 70 dp converted to pixels. That width and height go to
            // addLitSuffix with the image path, and the same size is used to resize and
            // center-crop. For example, where dp2px(70) gives 140, the picture is cropped to 140
            // by 140.
            Picasso.with(mContext)
                    .load(HomeClient.getImageUrl() + Utils.addLitSuffix(information.getCUrl(), Utils.dp2px(mContext, 70), Utils.dp2px(mContext, 70)))
                    .resize(Utils.dp2px(mContext, 70), Utils.dp2px(mContext, 70))
                    .centerCrop()
                    .into(viewHolder.imgProduct);

            viewHolder.txtProductName.setText(information.getCName());


            // Only the price digits are red, because the span runs from 0 to the price string's
            // length. For a price of "12.5", characters 0 to 4 are coloured and the appended yuan
            // text keeps the view's own colour.
            if (!TextUtils.isEmpty(information.getIPrice())) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append(information.getIPrice() + mContext.getString(R.string.yuan));
                spannable.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.text_red)), 0, information.getIPrice().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.txtProductPrice.setText(spannable);
            } else {
                // An empty or null price clears the text, so a recycled row does not keep the
                // previous item's price.
                viewHolder.txtProductPrice.setText("");
            }

            if (!TextUtils.isEmpty(information.getIPriceOrg())) {
                SpannableStringBuilder spannable = new SpannableStringBuilder();
                spannable.append(mContext.getString(R.string.org_price) + information.getIPriceOrg());
                // The strikethrough covers the whole builder, so the org_price label is struck
                // through along with the amount.
                spannable.setSpan(new StrikethroughSpan(), 0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.txtProductOrgPrice.setText(spannable);
            } else {
                viewHolder.txtProductOrgPrice.setText("");
            }

            if (information.getIOptType() == 1) {
            }
            // Both price views are made visible on every bind, whatever the item's type.
            viewHolder.txtProductOrgPrice.setVisibility(View.VISIBLE);
            viewHolder.txtProductPrice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds the row's four views. They are filled by ButterKnife.inject from the row view when the
     * holder is constructed.
     */
    class ProductListViewHolder {
        @InjectView(R.id.img_product)
        ImageView imgProduct;
        @InjectView(R.id.txt_product_name)
        TextView txtProductName;
        @InjectView(R.id.txt_product_price)
        TextView txtProductPrice;
        @InjectView(R.id.txt_product_orgprice)
        TextView txtProductOrgPrice;

        public ProductListViewHolder(View view) {
            ButterKnife.inject(this, view);
        }
    }

}
