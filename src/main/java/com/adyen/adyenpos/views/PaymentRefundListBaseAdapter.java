/*
 * Shows a payment's refunds as rows of reference, negative amount, relative date and a
 * queued-or-done status. PaymentListBaseAdapter creates one of these per inflated row and refills
 * it through clear and addAll. Both change the constructor's list in place and need a later
 * notifyDataSetChanged. Dates follow the payment list's rules, measured from this class's own
 * static now calendar, which each constructor resets.
 */
package com.adyen.adyenpos.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.adyen.adyenpos.modificationapi.RefundData;
import com.adyen.adyenpos.util.POSDataUtil;
import com.adyen.ui.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class PaymentRefundListBaseAdapter extends BaseAdapter {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dateFormatTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private static final SimpleDateFormat dateFormatWeekDayTime = new SimpleDateFormat("EEEE HH:mm", Locale.getDefault());

    /**
     * Shared by every instance; because the payment list builds one adapter per new row, it is
     * reset whenever such a row is inflated.
     */
    private static Calendar now = new GregorianCalendar();

    private Context ctx;

    /**
     * The constructor's list itself, not a copy; addAll and clear mutate it, so it must be
     * modifiable.
     */
    private List<RefundData> refunds;

    public PaymentRefundListBaseAdapter(Context context, List<RefundData> refunds) {
        ctx = context;
        PaymentRefundListBaseAdapter.now.setTime(new Date());
        this.refunds = refunds;
    }

    /**
     * Same rule as the payment list. With now on day 40, day 40 gives HH:mm and day 39 gives
     * Yesterday HH:mm. Days 34 to 38 give weekday and time, and older dates or other years give
     * yyyy-MM-dd HH:mm.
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
        return refunds.size();
    }

    /**
     * Does not notify; the caller calls notifyDataSetChanged after clear and addAll.
     */
    public void addAll(List<RefundData> list) {
        refunds.addAll(list);
    }

    public void clear() {
        refunds.clear();
    }

    @Override
    public Object getItem(int i) {
        return refunds.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(ctx, R.layout.paymentrefundrow, null);

            // setup the ViewHolder
            holder = new ViewHolder();
            holder.reference = (TextView) convertView.findViewById(R.id.payment_refund_row_description);
            holder.amount = (TextView) convertView.findViewById(R.id.payment_refund_row_amount);
            holder.date = (TextView) convertView.findViewById(R.id.payment_refund_row_datetime);
            holder.status = (TextView) convertView.findViewById(R.id.payment_refund_row_status);

            convertView.setTag(holder);
        } else {
            // get holder back...much faster than inflate
            holder = (ViewHolder) convertView.getTag();
        }

        RefundData refund = refunds.get(position);

        // A null refund leaves the recycled row's old values in place.
        if (refund != null) {

            holder.reference.setText(refund.getReference());

            // Refunds always show a minus: the currency symbol, then " -", then the display amount
            // of the modification amount.
            String amountStr = POSDataUtil.currencyToSymbol(refund.getModificationAmount().getCurrency()) + " -" + POSDataUtil.toDisplayAmount(refund.getModificationAmount().getValue());
            holder.amount.setText(amountStr);
            holder.date.setText(formatDate(refund.getDate()));

            // Only PENDING shows the queued text; every other status, null included, shows the
            // refund text.
            if(RefundData.Status.PENDING == refund.getStatus()){
                holder.status.setText(R.string.transcaction_status_refund_queued);
            } else{
                holder.status.setText(R.string.transcaction_status_refund);
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        private TextView reference;
        private TextView amount;
        private TextView date;
        private TextView status;
    }
}
