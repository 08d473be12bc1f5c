/*
 * Builds the page's view in code instead of from a layout: one image stretched by FIT_XY to fill
 * the page.
 */
package com.edu.school.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One intro page: the full-page image whose resource id comes in the "index_resid" argument.
 */
public class IndexFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        // Needs an arguments Bundle, since getArguments() is dereferenced directly; a missing
        // "index_resid" key gives 0.
        image.setImageResource(getArguments().getInt("index_resid"));
        return image;
    }
}
