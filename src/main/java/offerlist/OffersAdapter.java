/*
 * Lists a product's offers with a RecyclerView in two row kinds: offer rows come first, then text
 * rows. The row count depends on three fields: offers, emptyText and moreOffersText. Each setter
 * changes one of them and refreshes the whole list. getItemViewType splits the rows by comparing
 * the position with the number of offers. onBindViewHolder then decides which text a text row
 * shows. A tap on an offer row passes that offer's index to the MoreMenuView listener.
 */
package offerlist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;

import info.codecheck.android.R;
import info.codecheck.android.model.Offer;
import info.codecheck.android.ui.MoreMenuView;

/**
 * The offers of a product, one row each; a tap reports the row's index to the listener. Without
 * offers a single row shows the empty text, and a set more-offers text adds a last row.
 */
public class OffersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_OFFER = 0;
    private static final int TYPE_TEXT = 1;

    private final LayoutInflater inflater;
    private final MoreMenuView listener;
    /**
     * Starts as an empty array, not null, so the row count and type checks work before setOffers
     * is first called.
     */
    private Offer[] offers = new Offer[0];
    private String emptyText;
    private String moreOffersText;

    public OffersAdapter(Activity activity, MoreMenuView listener) {
        this.inflater = LayoutInflater.from(activity);
        this.listener = listener;
    }

    /**
     * Every setter refreshes the whole list because any change can alter how many rows there are
     * and which kind each one is.
     */
    public void setOffers(Offer[] offers) {
        this.offers = offers;
        notifyDataSetChanged();
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
        notifyDataSetChanged();
    }

    public void setMoreOffersText(String moreOffersText) {
        this.moreOffersText = moreOffersText;
        notifyDataSetChanged();
    }

    /**
     * The empty text is shown only when there are no offers at all, so it never appears alongside
     * offer rows.
     */
    private boolean showsEmptyText() {
        return offers.length == 0 && emptyText != null;
    }

    @Override
    public int getItemCount() {
        // For example, 3 offers with a more-offers text give 4 rows, 0 to 2 for offers and 3 for
        // the text. No offers with both texts set give 2 rows: the empty text at 0 and the
        // more-offers text at 1.
        return offers.length + (showsEmptyText() ? 1 : 0) + (moreOffersText != null ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the offers is a text row, whether it holds the empty text or the
        // more-offers text, so both share one holder type.
        return position < offers.length ? TYPE_OFFER : TYPE_TEXT;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_OFFER) {
            return new OfferViewHolder(inflater.inflate(R.layout.offer_list_item, parent, false));
        }
        // Text rows use the platform's one-line list item, whose TextView has the id
        // android.R.id.text1.
        return new TextViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OfferViewHolder) {
            ((OfferViewHolder) holder).bind(offers[position]);
        } else {
            // The empty text comes first when shown; the more-offers text is always last.
            boolean emptyRow = showsEmptyText() && position == 0;
            ((TextViewHolder) holder).textView.setText(emptyRow ? emptyText : moreOffersText);
        }
    }

    /**
     * Not static, so it can reach the adapter's listener from onClick.
     */
    class OfferViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final SimpleDraweeView logoView;
        private final TextView merchantView;
        private final TextView priceView;
        private final TextView pricePerUnitView;
        private final TextView deliveryView;

        OfferViewHolder(View itemView) {
            super(itemView);
            // The whole row is the click target, not only the logo or the price.
            itemView.setOnClickListener(this);
            logoView = itemView.findViewById(R.id.offer_merchant_logo);
            merchantView = itemView.findViewById(R.id.offer_merchant_name);
            priceView = itemView.findViewById(R.id.offer_price);
            pricePerUnitView = itemView.findViewById(R.id.offer_price_per_unit);
            deliveryView = itemView.findViewById(R.id.offer_delivery_cost);
        }

        void bind(Offer offer) {
            logoView.setImageURI(offer.getMerchantLogoUrl());
            merchantView.setText(offer.merchantName);
            priceView.setText(offer.getFormattedPrice());
            pricePerUnitView.setText(offer.pricePerUnit);
            deliveryView.setText(offer.getResolvedDeliveryCost());
        }

        @Override
        public void onClick(View view) {
            // Read at click time, so it matches the row's current place in the list.
            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION while the row is being removed or after a
            // full refresh that has not been laid out yet. Such a tap is ignored. Offer rows
            // always sit at positions below offers.length, so the index passed on is the offer's
            // index.
            if (position != RecyclerView.NO_POSITION) {
                listener.onMenuRowClicked(position);
            }
        }
    }

    static class TextViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        TextViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(android.R.id.text1);
        }
    }
}
