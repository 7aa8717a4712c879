/*
 * Renders the academy's visiting card off screen from stored account details, saves it as a JPEG
 * under /TCMS/Academy on external storage, and opens a share chooser with it. All work happens in
 * the constructor, in a fixed order: read preferences, fill the inflated layout, measure and lay
 * it out by hand, draw it to a bitmap, write the file, then share. The public fields hold the
 * values from that single run.
 */
package com.mivitra.UserAccount;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.mivitra.alfacomputer.R;

import java.io.File;
import java.io.FileOutputStream;

public class VisitingCard
{
    public String academyName = "";
    public String mobile = "";
    public SharedPreferences preferences;
    public Bitmap cardBitmap;
    public File file;

    /**
     * The context must be able to start activities without FLAG_ACTIVITY_NEW_TASK; UserAccount
     * passes its Activity.
     */
    public VisitingCard(Context context)
    {
        preferences = context.getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
        academyName = preferences.getString("user_academy_name", "");
        mobile = preferences.getString("user_mobile", "");


        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the view is never attached to a window and must be measured
        // and laid out below before it can draw.
        View view = mInflater.inflate(R.layout.custom_visiting_card, null);
        LinearLayout cardLayout = (LinearLayout) view.findViewById(R.id.lll);
        ImageView academyImageView = (ImageView) view.findViewById(R.id.academyImageView);

        File imagesFolder = new File(Environment.getExternalStorageDirectory() + "/TCMS/Academy");
        File academyImageFile = new File(imagesFolder, "academy.jpg");
        if (academyImageFile.exists())
        {
            Bitmap myBitmap = BitmapFactory.decodeFile(academyImageFile.toString());
            if (academyImageFile.exists())
            {
                academyImageView.setImageBitmap(myBitmap);
            }
        }

        TextView academyTextView = (TextView) view.findViewById(R.id.academyTextView);
        academyTextView.setText(academyName);

        TextView userNameTextView = (TextView) view.findViewById(R.id.userNameTextView);
        userNameTextView.setText(preferences.getString("user_name", ""));

        TextView mobileTextView = (TextView) view.findViewById(R.id.mobileMainTextView);
        mobileTextView.setText(mobile);

        TextView emailAddressTextView = (TextView) view.findViewById(R.id.emailAddressTextView);
        emailAddressTextView.setText(preferences.getString("use_mail", ""));

        TextView addressTextView = (TextView) view.findViewById(R.id.addressTextView);
        addressTextView.setText(preferences.getString("user_academy_address", ""));


        cardLayout.setDrawingCacheEnabled(true);
        // UNSPECIFIED specs let the card take its natural size, so the measured width and height
        // come entirely from its content.
        cardLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        cardLayout.layout(0, 0, cardLayout.getMeasuredWidth(), cardLayout.getMeasuredHeight());

        cardLayout.buildDrawingCache(true);

        System.out.println("CARD_SIZE " + cardLayout.getMeasuredWidth() + " " + cardLayout.getMeasuredHeight());
        // ARGB_8888 uses 4 bytes per pixel, so a 600 by 350 card needs 840,000 bytes. createBitmap
        // throws if either measured dimension is 0.
        cardBitmap = Bitmap.createBitmap(cardLayout.getMeasuredWidth(), cardLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(cardBitmap);
        // Drawing relies on the layout call above; without it the children have no positions on
        // the canvas.
        cardLayout.draw(canvas);

        try
        {
            File mainDirectory = new File(Environment.getExternalStorageDirectory() + "/TCMS/Academy");
            // mkdirs also creates /TCMS when it does not exist yet.
            mainDirectory.mkdirs();
            String visiting_card = "VisitingCard.jpg";
            file = new File(mainDirectory, visiting_card);
            FileOutputStream out = new FileOutputStream(file);
            // Quality 100 gives the least lossy JPEG. The same VisitingCard.jpg is overwritten on
            // every call.
            cardBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (file.exists())
        {
            Intent share = new Intent(Intent.ACTION_SEND);
            Uri imageUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                imageUri = FileProvider.getUriForFile(context, "com.mivitra.alfacomputer.provider", file);
            }
            else
            {
                imageUri = Uri.fromFile(file);
            }
            if (file.exists())
            {
                // The card is sent as EXTRA_STREAM with a generic image type, so any app that
                // accepts images can appear in the chooser.
                share.setType("image/*");
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                share.putExtra(Intent.EXTRA_SUBJECT, "Visiting Card");
                share.putExtra(Intent.EXTRA_TEXT, "My Visiting Card");
                context.startActivity(Intent.createChooser(share, "Share File"));
            }
        }
    }
}
