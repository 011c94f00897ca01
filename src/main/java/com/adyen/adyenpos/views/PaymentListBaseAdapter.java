/*
 * Turns a list of payments into list rows, each with a description, a signed amount, a relative
 * date, a coloured status, a card-brand image and a nested list of the payment's refunds. getView
 * recycles rows through a ViewHolder. Each ViewHolder owns its own PaymentRefundListBaseAdapter,
 * which is cleared and refilled on every bind rather than replaced. Dates are relative to the
 * static now calendar, which only the constructor sets. They are therefore measured from when the
 * latest adapter was built, not from when a row is drawn. The formatters and now are shared by all
 * instances.
 */
package com.adyen.adyenpos.views;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.adyenpos.DAO.InitiatedTransaction;
import com.adyen.adyenpos.components.ExpandableHeightListView;
import com.adyen.adyenpos.generic.DevicePreferences;
import com.adyen.adyenpos.util.POSDataUtil;
import com.adyen.library.Payment;
import com.adyen.library.ProcessingState;
import com.adyen.library.util.Util;
import com.adyen.posregister.CreateTenderRequest;
import com.adyen.ui.R;
import com.adyen.util.Text;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PaymentListBaseAdapter extends BaseAdapter {

    private static final String tag = "adyen-ui-" + PaymentListBaseAdapter.class.getSimpleName();

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dateFormatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dateFormatWeekDayTime = new SimpleDateFormat("EEEE HH:mm", Locale.getDefault());

    /**
     * Reference instant for formatDate, shared by every instance and reset by each constructor.
     */
    private static Calendar now = new GregorianCalendar();

    private Context ctx;

    /**
     * Held by reference, not copied, so changes the caller makes to this list appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Payment> paymentArrayList;

    public PaymentListBaseAdapter(Context context, ArrayList<Payment> results) {
        ctx = context;
        PaymentListBaseAdapter.now.setTime(new Date());
        paymentArrayList = results;
    }

    /**
     * Picks a format by comparing year and day-of-year with now. With now on day 100, a payment at
     * 14:05 on day 100 gives 14:05, day 99 gives Yesterday 14:05, and day 95 gives its weekday
     * name and 14:05. Day 90, or any day in another year, gives yyyy-MM-dd HH:mm.
     */
    private CharSequence formatDate(Date datetime) {
        GregorianCalendar paymentCal = new GregorianCalendar();
        paymentCal.setTime(datetime);


        if (now.get(Calendar.YEAR) == paymentCal.get(Calendar.YEAR)) {
            if (now.get(Calendar.DAY_OF_YEAR) == paymentCal.get(Calendar.DAY_OF_YEAR)) {
                return dateFormatTime.format(datetime);
            } else if (now.get(Calendar.DAY_OF_YEAR) - paymentCal.get(Calendar.DAY_OF_YEAR) == 1) {
                return "Yesterday " + dateFormatTime.format(datetime);
            } else if (now.get(Calendar.DAY_OF_YEAR) - paymentCal.get(Calendar.DAY_OF_YEAR) < 7) {
                return dateFormatWeekDayTime.format(datetime);
            }
        }
        return dateFormat.format(datetime);
    }

    @Override
    public int getCount() {
        return paymentArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return paymentArrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Payment payment = paymentArrayList.get(position);

        ViewHolder holder;
        // Inflation and view lookup happen only for a new row; a recycled row gets its ViewHolder
        // back from the tag. Every field below is therefore set on each bind, to overwrite what
        // the previous payment left.
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.paymentrow, null);

            // setup the ViewHolder
            holder = new ViewHolder();
            holder.description = (TextView) convertView.findViewById(R.id.payment_row_description);
            holder.formattedAmount = (TextView) convertView.findViewById(R.id.payment_row_amount);
            holder.datetime = (TextView) convertView.findViewById(R.id.payment_row_datetime);
            holder.status = (TextView) convertView.findViewById(R.id.payment_row_status);
            holder.statusArrow = convertView.findViewById(R.id.payment_row_status_arrow);
            holder.cardImage = (ImageView) convertView.findViewById(R.id.payment_row_card_image);
            holder.refundsListView = (ExpandableHeightListView) convertView.findViewById(R.id.payment_row_refunds);
            // A non-focusable nested list with no click listener keeps focus and clicks on the
            // outer row.
            holder.refundsListView.setFocusable(false);
            holder.refundsListView.setFocusableInTouchMode(false);
            holder.refundsListView.setOnItemClickListener(null);
            // Each inflated row gets its own refund adapter over its own empty list; binding only
            // clears and refills it.
            holder.refundsListView.setAdapter(new PaymentRefundListBaseAdapter(ctx, new ArrayList<>()));
            holder.refundDivider = convertView.findViewById(R.id.payment_row_refund_divider);

            convertView.setTag(holder);
        } else {
            // get holder back...much faster than inflate
            holder = (ViewHolder) convertView.getTag();
        }
        // A null payment leaves the recycled row showing whatever it last held.
        if (payment != null) {

            holder.description.setText(payment.getDescription());

            // Builds the currency symbol, then " -" for a refund or a single space otherwise, then
            // the display amount.
            String amountStr = POSDataUtil.currencyToSymbol(payment.getAmount().getCurrency())
                    + (CreateTenderRequest.TransactionTypes.REFUND.name().equalsIgnoreCase(payment.getTransactionType()) ? " -" : " ")
                    + POSDataUtil.toDisplayAmount(payment.getAmount().getValue());
            holder.formattedAmount.setText(amountStr);
            holder.datetime.setText(formatDate(payment.getDatetime()));

            //set the default color
            holder.formattedAmount.setTextColor(ctx.getResources().getColor(R.color.black_font));
            // The transaction type is matched against the REFUND name, ignoring case. The black
            // set just above must come first, so that a recycled refund row's red does not carry
            // over to a sale.
            if (CreateTenderRequest.TransactionTypes.REFUND.name().equalsIgnoreCase(payment.getTransactionType())) {

                //we are refunding
                holder.formattedAmount.setTextColor(ctx.getResources().getColor(R.color.red));
                // An approved refund gets the refund text in green; any other status, null
                // included, gets the refund error text in red.
                if (Status.APPROVED.name().equalsIgnoreCase(payment.getStatus())) {
                    holder.status.setText(ctx.getString(R.string.transcaction_status_refund));
                    holder.status.setTextColor(ctx.getResources().getColor(R.color.adyen_green));
                    holder.statusArrow.setBackgroundColor(ctx.getResources().getColor(R.color.adyen_green));
                } else {
                    holder.status.setText(ctx.getString(R.string.transcaction_status_error_refund));
                    holder.status.setTextColor(ctx.getResources().getColor(R.color.red));
                    holder.statusArrow.setBackgroundColor(ctx.getResources().getColor(R.color.red));
                }

            } else if ((Util.isTransactionFinalState(payment.getStatus()) && !ProcessingState.Reversed.name().equalsIgnoreCase(payment.getProcessingState()))
                    || ProcessingState.Processed.name().equalsIgnoreCase(payment.getProcessingState())) {
                //transaction is in a final state and its not reversed or Reversed transaction is already processed.
                holder.status.setText(payment.getStatus());

                // Reaching this branch needs either a final status that is not reversed or a
                // processed state, and the raw status text is shown. An approved payment gets
                // green text, with a green arrow while its balance is above zero and a dark grey
                // arrow at zero or below.
                if (Status.APPROVED.name().equalsIgnoreCase(payment.getStatus())) {
                    if (payment.getAmountBalance() > 0) {
                        holder.status.setTextColor(ctx.getResources().getColor(R.color.adyen_green));
                        holder.statusArrow.setBackgroundColor(ctx.getResources().getColor(R.color.adyen_green));
                    } else {
                        holder.status.setTextColor(ctx.getResources().getColor(R.color.adyen_green));
                        holder.statusArrow.setBackgroundColor(ctx.getResources().getColor(R.color.grey_dark));
                    }
                } else {
                    holder.status.setTextColor(ctx.getResources().getColor(R.color.red));
                    holder.statusArrow.setBackgroundColor(ctx.getResources().getColor(R.color.red));
                }
            } else {
                // Non-final, unprocessed payments land here. Reversed shows the technical reversal
                // text in green, and in progress shows red text that depends on the device brand
                // from DevicePreferences. Any other state shows the generic error, and the arrow
                // is red in all three cases.
                if (ProcessingState.Reversed.name().equalsIgnoreCase(payment.getProcessingState())) {
                    //transaction has been reversed
                    holder.status.setText(ctx.getString(R.string.transaction_status_technical_reversal));
                    holder.status.setTextColor(ctx.getResources().getColor(R.color.adyen_green));
                } else if (ProcessingState.InProgress.name().equalsIgnoreCase(payment.getProcessingState())) {
                    //transaction is still in a processing state
                    if ("Verifone".equals(new DevicePreferences(ctx).getBrand())) {
                        holder.status.setText("Transaction status unknown");
                        holder.status.setTextColor(ctx.getResources().getColor(R.color.red));

                    } else {
                        holder.status.setText(ctx.getString(R.string.transcaction_status_error_reversal_pending));
                        holder.status.setTextColor(ctx.getResources().getColor(R.color.red));
                    }
                } else {
                    holder.status.setText(ctx.getString(R.string.transcaction_status_error));
                    holder.status.setTextColor(ctx.getResources().getColor(R.color.red));
                }
                holder.statusArrow.setBackgroundColor(ctx.getResources().getColor(R.color.red));
            }

            String method = payment.getPaymentMethod();
            String cardType = payment.getCardType();
            // Card image lookup first needs the payment method to equal a CardsScheme constant
            // name exactly, case included. If that fails or the method is empty, the card type is
            // mapped to a card scheme and that scheme's name is tried. Anything still unmatched
            // becomes UNKNOWN.
            CardsScheme cardImage = null;
            try {
                if (!Text.isEmptyOrNull(method)) {
                    // valueOf throws IllegalArgumentException for a name with no constant; the
                    // catch logs it and leaves cardImage null for the card-type fallback.
                    cardImage = CardsScheme.valueOf(method);
                }
            } catch (IllegalArgumentException e) {
                Log.i(tag, String.format("No card image for method:%s", method));
            }

            try {
                if (cardImage == null && !Text.isEmptyOrNull(cardType)) {
                    InitiatedTransaction.CardScheme scheme = Util.convertBrandToCardScheme(cardType);
                    if (scheme != null) {
                        // A scheme name with no CardsScheme constant throws here and is logged
                        // below, leaving cardImage null.
                        cardImage = CardsScheme.valueOf(scheme.name());
                    }
                }
            } catch (IllegalArgumentException e) {
                Log.i(tag, String.format("No card image for cardType:%s", cardType));
            }

            if (cardImage == null)
                cardImage = CardsScheme.UNKNOWN;
            holder.cardImage.setImageResource(cardImage.getDrawable());


            //if the transaction has refunds related to it, we'll need to show them on the list as well.
            if (payment.getRefunds() != null && !payment.getRefunds().isEmpty()) {
                holder.refundsListView.setVisibility(View.VISIBLE);
                holder.refundDivider.setVisibility(View.VISIBLE);

                // Reuses the row's own adapter. Clearing before addAll drops the refunds of
                // whichever payment this row showed before, and notifyDataSetChanged then redraws
                // the nested list.
                PaymentRefundListBaseAdapter adapter = (PaymentRefundListBaseAdapter) holder.refundsListView.getAdapter();
                adapter.clear();
                adapter.addAll(payment.getRefunds());
                adapter.notifyDataSetChanged();

            } else {
                holder.refundsListView.setVisibility(View.GONE);
                holder.refundDivider.setVisibility(View.GONE);

                // Even when hidden, the nested adapter is emptied, so it holds no refunds from an
                // earlier payment.
                PaymentRefundListBaseAdapter adapter = (PaymentRefundListBaseAdapter) holder.refundsListView.getAdapter();
                adapter.clear();
                adapter.notifyDataSetChanged();
            }
        }
        return convertView;
    }


    /**
     * Caches a row's child views in its tag, so rebinding skips findViewById.
     */
    private static class ViewHolder {
        private TextView description;
        private TextView formattedAmount;
        private TextView datetime;
        private TextView status;
        private View statusArrow;
        private ImageView cardImage;
        private ExpandableHeightListView refundsListView;
        private View refundDivider;
    }


    /**
     * Names compared, ignoring case, against the payment's status string.
     */
    private enum Status {
        APPROVED,
        CANCELLED,
        DECLINED
    }

    /**
     * Maps a payment method or card scheme name, matched exactly by constant name, to a card
     * image; constants given no drawable show the unknown card image.
     */
    private enum CardsScheme {

        AmericanExpress(R.drawable.card_amex),
        Banrisul,
        BCMC,
        CB,
        CoGeBan,
        Dankort,
        DinersClub(R.drawable.card_diners),
        Discover(R.drawable.card_discover),
        interac,
        JCB(R.drawable.card_jcb),
        Laser,
        Link,
        MasterCard_Cirrus(R.drawable.card_mc),
        MasterCard_Debit(R.drawable.card_mc),
        MasterCard_Maestro(R.drawable.card_maestro),
        MasterCard_MaestroUK(R.drawable.card_maestro),
        MasterCard_MasterCard(R.drawable.card_mc),
        RuPay,
        Solo,
        UNKNOWN(R.drawable.card_unknown),
        VISA_Dankort(R.drawable.card_visa),
        VISA_Electron(R.drawable.card_visa),
        VISA_PLUS(R.drawable.card_visa),
        VISA_V_PAY(R.drawable.card_vpay),
        VISA_VISA(R.drawable.card_visa),
        ZKA;


        /**
         * This initializer runs before either constructor body, so the no-argument constructor
         * keeps the unknown image and the one-argument constructor replaces it.
         */
        private int drawable = R.drawable.card_unknown;

        private CardsScheme() {

        }

        private CardsScheme(int drawable) {
            this.drawable = drawable;
        }


        public int getDrawable() {
            return drawable;
        }
    }

}
