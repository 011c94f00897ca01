/*
 * Supplies an Android list view with one row per DeviceInfo entry, showing the terminal's friendly
 * name and a status colour. getView inflates the terminalrow layout only when no recycled row is
 * passed in. It caches the row's three child views in a ViewHolder kept as the row's tag, then
 * fills the row from the entry at that position. getCount, getItem and getView all read the same
 * list by position.
 */
package com.adyen.adyenpos.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.adyen.library.DeviceInfo;
import com.adyen.ui.R;

import java.util.List;

public class TerminalListBaseAdapter extends BaseAdapter {

    private static List<DeviceInfo> deviceInfoList;

    private Context context;
    private final LayoutInflater layoutInflater;

    /**
     * Stores the given list reference itself, not a copy, so later edits to that list show up in
     * the rows.
     */
    public TerminalListBaseAdapter(Context context, List<DeviceInfo> results) {
        this.context = context;
        deviceInfoList = results;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return deviceInfoList.size();
    }

    @Override
    public Object getItem(int position) {
        return deviceInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an entry's id changes if it moves in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // General ListView optimization code.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.terminalrow, null);
            holder = new ViewHolder();
            holder.deviceFriendlyName = (TextView) convertView.findViewById(R.id.device_friendly_name);
            holder.deviceStatus = convertView.findViewById(R.id.device_status);
            holder.deviceArrowStatusArrow = convertView.findViewById(R.id.terminal_status_arrow);
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so the findViewById lookups are not
            // repeated.
            holder = (ViewHolder) convertView.getTag();
        }

        DeviceInfo deviceInfo = deviceInfoList.get(position);
        holder.deviceFriendlyName.setText(deviceInfo.getFriendlyName());

        // Reset to gray first because a recycled row keeps the colour of the terminal it showed
        // before. A device that matches none of the checks below would otherwise inherit that
        // colour.
        holder.deviceStatus.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_gray));
        holder.deviceArrowStatusArrow.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_gray));
        // The checks run in priority order: misconfigured is red, then connected green, registered
        // yellow and paired gray. For example, a device that is both connected and registered
        // shows green, and a misconfigured device shows red even when connected.
        if (deviceInfo.isMisconfigured()) {
            holder.deviceStatus.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_red));
            holder.deviceArrowStatusArrow.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_red));
        } else if (deviceInfo.isConnected()) {
            holder.deviceStatus.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_green));
            holder.deviceArrowStatusArrow.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_green));
        } else if (deviceInfo.isRegistered()) {
            holder.deviceStatus.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_yellow));
            holder.deviceArrowStatusArrow.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_yellow));
        } else if (deviceInfo.isPaired()) {
            holder.deviceStatus.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_gray));
            holder.deviceArrowStatusArrow.setBackgroundColor(context.getResources().getColor(R.color.terminal_connect_gray));
        }

        return convertView;
    }

    static class ViewHolder {
        private TextView deviceFriendlyName;
        private View deviceStatus;
        private View deviceArrowStatusArrow;

    }
}
