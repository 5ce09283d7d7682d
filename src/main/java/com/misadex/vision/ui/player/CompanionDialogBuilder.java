/*
 * Builds a cancelable dialog that lists device names, marks the preselected one with an arrow, and
 * passes a tapped name to a listener before closing. The setters store the names and the
 * preselected position. On show, the list in the content view gets an adapter that shows the arrow
 * only at mSelected, and the list is positioned on that row.
 */
package com.misadex.vision.ui.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.misadex.vision.R;
import com.misadex.vision.ui.common.AlertDialogBuilder;

import java.util.List;

public class CompanionDialogBuilder extends AlertDialogBuilder<CompanionDialogBuilder> {
    private OnDeviceListener mListener;
    private List<String> mDevices;
    private int mSelected;
    /**
     * Supplied by the caller and used for the rows, while the content view uses an inflater built
     * from the context.
     */
    private LayoutInflater mLayoutInflater;

    public CompanionDialogBuilder(Context context, LayoutInflater layoutInflater) {
        super(context);
        mLayoutInflater = layoutInflater;
    }

    @Override
    public View createContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.companion_dialog, null);
    }

    public void setSelected(int position) {
        mSelected = position;
    }

    public void setDevices(List<String> devices) {
        mDevices = devices;
    }

    public void setOnDeviceListener(OnDeviceListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public AlertDialog create() {
        final AlertDialog dialog = super.create();
        dialog.setCancelable(true);

        addOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ListView list = (ListView)dialog.findViewById(R.id.list);
                list.setAdapter(new ArrayAdapter<String>(getContext(), R.layout.companion_list_item, mDevices) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // convertView is ignored and a new row is inflated each time, so arrow
                        // visibility never carries over from a recycled row.
                        View view = mLayoutInflater.inflate(R.layout.companion_list_item, parent, false);

                        TextView text = (TextView)view.findViewById(R.id.text);
                        text.setText(getItem(position));

                        ImageView arrow = (ImageView)view.findViewById(R.id.arrow);
                        arrow.setVisibility(position == mSelected ? View.VISIBLE : View.GONE);

                        return view;
                    }
                });
                // Only positions the list on that row; the arrow still follows mSelected.
                list.setSelection(mSelected);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        if (mListener != null) {
                            // Looks up the name by position in the same list the adapter shows.
                            mListener.onDeviceChoosed(mDevices.get(position));
                        }
                        // Dismisses whether or not a listener is set.
                        dialog.dismiss();
                    }
                });
            }
        });

        return dialog;
    }

    @Override
    public AlertDialog show() {
        AlertDialog dialog = create();
        dialog.show();
        return dialog;
    }

    public interface OnDeviceListener {
        void onDeviceChoosed(String device);
    }
}
