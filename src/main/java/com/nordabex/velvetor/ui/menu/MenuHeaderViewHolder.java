/*
 * Holds the image, username and detail views of a menu header row. The constructor looks each one
 * up by id once, and the setters push a bitmap or string straight into the matching view.
 */
package com.nordabex.velvetor.ui.menu;

import android.graphics.Bitmap;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.utils.XTCircleImageView;

public class MenuHeaderViewHolder extends RecyclerView.ViewHolder {

    private final XTCircleImageView mProfileImage;
    private final AppCompatTextView mUsername;
    private final AppCompatTextView mDetail;

    public MenuHeaderViewHolder(final View rowView) {
        super(rowView);
        // The row layout must contain these three ids with these view types, or the casts fail
        // when the holder is built.
        mProfileImage = (XTCircleImageView) rowView.findViewById(R.id.menu_header_image);
        mUsername = (AppCompatTextView) rowView.findViewById(R.id.menu_header_username);
        mDetail = (AppCompatTextView) rowView.findViewById(R.id.menu_header_detail);
    }

    public void setProfileImage(final Bitmap bmp) {
        mProfileImage.setImageBitmap(bmp);
    }

    public void setUsername(final String username) {
        mUsername.setText(username);
    }

    public void setDetail(final String detail) {
        mDetail.setText(detail);
    }
}
