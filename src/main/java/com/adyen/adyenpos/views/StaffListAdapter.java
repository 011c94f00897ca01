/*
 * Lists staff members as rows of photo and name, reusing recycled row views and looking up their
 * child views on each bind. getItem returns the StaffMember itself, typed, so callers need no
 * cast.
 */
package com.adyen.adyenpos.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.adyenpos.util.StringUtils;
import com.adyen.library.StaffMember;
import com.adyen.ui.R;

import java.util.List;

public class StaffListAdapter extends BaseAdapter {

    private Context context;
    private final LayoutInflater layoutInflater;
    /**
     * Per instance, so each adapter reads only the list it was constructed with.
     */
    private List<StaffMember> members;

    /**
     * Keeps the given list by reference; later changes to it appear after notifyDataSetChanged.
     */
    public StaffListAdapter(Context context, List<StaffMember> items) {
        this.context = context;
        members = items;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public StaffMember getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Rows are inflated without a parent, which the lint suppression allows. The photo and the
     * name are both set on every bind, so a recycled row keeps nothing from its previous member.
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.staff_member_item, null);
        }

        StaffMember member = members.get(position);

        ImageView staffMemberPhoto = (ImageView) convertView.findViewById(R.id.staff_member_photo);
        //check if we need to add a photo
        if (member.getPicture() != null && member.getPicture().length != 0) {
            // The picture is decoded from its bytes on every bind; a null or empty array gets the
            // default icon instead.
            Bitmap memberPhoto = BitmapFactory.decodeByteArray(member.getPicture(), 0, member.getPicture().length);
            staffMemberPhoto.setDrawingCacheEnabled(true);
            staffMemberPhoto.setImageBitmap(memberPhoto);
        }
        //if no photo, put the default user photo
        else {
            // Setting the default icon here also replaces a photo left behind by a recycled row.
            staffMemberPhoto.setImageDrawable(context.getResources().getDrawable(R.drawable.user_blue_icon));
        }

        //display the member's name
        TextView staffMemberName = (TextView) convertView.findViewById(R.id.staff_member_name);
        // A blank name clears the TextView's text.
        if (StringUtils.isNotBlank(member.getName())) {
            staffMemberName.setText(member.getName());
        } else {
            staffMemberName.setText("");
        }

        return convertView;
    }
}
