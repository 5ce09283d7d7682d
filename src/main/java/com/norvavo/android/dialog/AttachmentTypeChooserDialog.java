/*
 * Lists the supported attachment types by their localized names. A tap runs the matching Report
 * operation and then closes the dialog.
 */
package com.norvavo.android.dialog;

import android.app.AlertDialog;
import android.content.Context;

import com.norvavo.android.R;
import com.norvavo.android.inject.DaggerInjector;
import com.norvavo.android.messages.Report;
import com.norvavo.android.report.AttachmentType;

import java.util.List;

/**
 * Lets the tester pick the kind of attachment to add.
 */
public class AttachmentTypeChooserDialog extends AlertDialog {

    public AttachmentTypeChooserDialog(Context context, final Report.Operations operations) {
        super(context);
        // The list of supported types decides both the rows and their order.
        final List<AttachmentType> types = DaggerInjector.get().getSupportedAttachmentTypes();
        android.widget.ListView list = new android.widget.ListView(context);
        // names[i] is the label of types.get(i), so a row's position indexes straight back into
        // types.
        String[] names = new String[types.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = context.getString(label(types.get(i)));
        }
        list.setAdapter(new android.widget.ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                // The tapped position picks the type; for example, position 1 in [SCREENSHOT,
                // CAMERA] calls takePhoto.
                switch (types.get(position)) {
                    case SCREENSHOT: operations.takeScreenshot(); break;
                    case GALLERY: operations.addFromGallery(); break;
                    case CAMERA: operations.takePhoto(); break;
                    case VIDEO: operations.takeVideo(); break;
                }
                // The dialog closes after the operation starts, whichever type was tapped.
                dismiss();
            }
        });
        setView(list);
    }

    static int label(AttachmentType type) {
        switch (type) {
            case GALLERY: return R.string.applause_attachment_gallery;
            case CAMERA: return R.string.applause_attachment_camera;
            case VIDEO: return R.string.applause_attachment_video;
            // SCREENSHOT and any type not listed above both get the screenshot label.
            default: return R.string.applause_attachment_screenshot;
        }
    }
}
