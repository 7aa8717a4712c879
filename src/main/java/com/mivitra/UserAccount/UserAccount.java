/*
 * Shows the signed-in academy's account details in a fragment and offers the actions around them.
 * onCreateView first loads the "TuitionClassManagementSystem" shared preferences into the
 * preferences field. It then fills the text fields from its keys, loads the academy logo from
 * external storage, and wires every button and icon. changeAcademyID and logoutButton read that
 * same field, so onCreateView must have run before either is called. Logout clears the session
 * flag and restarts MainActivity, while the options menu opens UpdateAccountActivity through the
 * host activity.
 */
package com.mivitra.UserAccount;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.mivitra.alfacomputer.AcademyQrCode;
import com.mivitra.alfacomputer.MainActivity;
import com.mivitra.alfacomputer.PlaystoreActivity;
import com.mivitra.alfacomputer.R;
import com.mivitra.util.MyFunctions;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.net.URLEncoder;

public class UserAccount extends Fragment
{


    /**
     * Each text field shows one preference value. academyCodeText also supplies the text copied to
     * the clipboard, so it holds whatever user_code contained when the view was created.
     */
    public TextView academyCodeText, academyNameText, userNameText, emailText, mobileText, addressText,
            planNameText, planDateText;
    /**
     * Assigned in onCreateView and null until then; both dialog handlers below depend on it.
     */
    public SharedPreferences preferences;
    public CircleImageView academyImage;
    /**
     * Points to academy.jpg under /TCMS/Academy on external storage. VisitingCard reads the same
     * path, so both show the same logo.
     */
    public File academyImageFile;
    /**
     * Request code sent with UpdateAccountActivity. The request is started on the host activity,
     * so the result arrives in that activity's onActivityResult, not in this fragment.
     */
    public final int editRequestCode = 10;
    public String imageFileName = "";

    /**
     * Asks for confirmation, then builds a prefilled message from the stored account details and
     * opens it in a messaging app. Nothing is changed locally.
     */
    public void changeAcademyID()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle("Premium Feature")
                .setMessage("To change academy id you have to pay 200 INR extra and send new alphanumaric " +
                        "academy id. Do you want to proceed ?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The message lines are, in order: academy name and mail (each wrapped in
                        // asterisks), mobile, current academy id, a greeting, the request, and a
                        // trailing "NEW ACADEMY ID : " for the user to complete. Missing keys give
                        // empty strings, so a bare "Mobile : " line can still appear.
                        String message = "";
                        String academy_name = preferences.getString("user_academy_name", "");
                        message += "*" + academy_name + "*\n";
                        String user_mail = preferences.getString("use_mail", "");
                        message += "*" + user_mail + "*\n";
                        String user_mobile = preferences.getString("user_mobile", "");
                        message += "Mobile : " + user_mobile + "\n";
                        String user_academy_code = preferences.getString("user_code", "");
                        message += "ACADEMY ID : " + user_academy_code + "\n";
                        message += "Hello Developer\n";
                        message += "Want to change academy id\n";
                        message += "NEW ACADEMY ID : ";
                        try
                        {
                            PackageManager pm = getActivity().getPackageManager();
                            Intent whatsApp = new Intent(Intent.ACTION_VIEW);
                            // URLEncoder uses form encoding: spaces become '+', newlines become
                            // %0A and ':' becomes %3A, while '*' stays literal. For example,
                            // "Mobile : 98" becomes "Mobile+%3A+98".
                            String url = "https://api.whatsapp.com/send?phone=+910000000000&text=" +
                                    URLEncoder.encode(message, "UTF-8");
                            // Restricts the intent to the package stored under the "whatsapp" key,
                            // falling back to com.whatsapp, so no other app is offered the link.
                            whatsApp.setPackage(preferences.getString("whatsapp", "com.whatsapp"));
                            whatsApp.setData(Uri.parse(url));

                            // If that package cannot handle the link, nothing resolves and the tap
                            // does nothing, with no message shown.
                            if (whatsApp.resolveActivity(pm) != null)
                            {
                                startActivity(whatsApp);
                            }
                        }
                        catch (Exception e)
                        {
                            // Catches the UnsupportedEncodingException declared by
                            // URLEncoder.encode as well as any runtime failure; either one is only
                            // printed.
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Asks for confirmation, then ends the local session and returns to MainActivity in a fresh
     * task.
     */
    public void logoutButton()
    {
        new AlertDialog.Builder(getActivity())
                .setMessage("Are you sure you want to logout?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("my_account_session", false);
                        // commit writes synchronously, so my_account_session is already stored as
                        // false before MainActivity is launched; apply would write in the
                        // background instead.
                        editor.commit();

                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Each setFlags call replaces the previous value, leaving NEW_TASK plus
                        // CLEAR_TASK. MainActivity starts in a new task and every activity of the
                        // old task, including this screen's host, is removed.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Adds the edit_account menu; its item is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.edit_account, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.activity_user_account, container, false);

        // Same file name and mode as VisitingCard, so both read the same keys.
        preferences = getActivity().getSharedPreferences("TuitionClassManagementSystem", Context.MODE_PRIVATE);
        academyCodeText = (TextView) view.findViewById(R.id.academyCodeET);
        academyNameText = (TextView) view.findViewById(R.id.academyNameET);
        userNameText = (TextView) view.findViewById(R.id.userNameET);
        emailText = (TextView) view.findViewById(R.id.emailIdET);
        mobileText = (TextView) view.findViewById(R.id.mobileNumberET);
        addressText = (TextView) view.findViewById(R.id.addressET);
        planNameText = (TextView) view.findViewById(R.id.planNameET);
        planDateText = (TextView) view.findViewById(R.id.planDateET);
        academyImage = (CircleImageView) view.findViewById(R.id.medicineImageIMB);

        academyCodeText.setText(preferences.getString("user_code", ""));
        academyNameText.setText(preferences.getString("user_academy_name", ""));
        userNameText.setText(preferences.getString("user_name", ""));
        emailText.setText(preferences.getString("use_mail", ""));
        mobileText.setText(preferences.getString("user_mobile", ""));
        addressText.setText(preferences.getString("user_academy_address", ""));
        planNameText.setText(preferences.getString("user_plan_name", ""));
        // The default dates apply only when the plan keys are missing. Both ends pass through
        // MyFunctions.formatDateApp and are joined as "start TO end".
        planDateText.setText(MyFunctions.formatDateApp(preferences.getString("user_plan_start_date", "2000-10-10"), getActivity()) +
                " TO " +
                MyFunctions.formatDateApp(preferences.getString("user_plan_end_date", "2000-01-01"), getActivity()));

        // Reads from the external storage root. If academy.jpg is absent, the layout's default
        // image stays.
        File imagesFolder = new File(Environment.getExternalStorageDirectory() + "/TCMS/Academy");
        imageFileName = "academy.jpg";
        academyImageFile = new File(imagesFolder, imageFileName);
        if (academyImageFile.exists())
        {
            // decodeFile returns null when the file cannot be decoded; the default image then stays.
            Bitmap myBitmap = BitmapFactory.decodeFile(academyImageFile.toString());
            if (myBitmap != null)
            {
                academyImage.setImageBitmap(myBitmap);
            }
        }

        Button logoutButton = (Button) view.findViewById(R.id.logoutBT);
        logoutButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logoutButton();
            }
        });

        Button visitingCardButton = (Button) view.findViewById(R.id.visitingCardBT);
        visitingCardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // VisitingCard renders, saves and shares the card inside its constructor, so the
                // instance is not kept.
                new VisitingCard(getActivity());
            }
        });

        Button academyQRButton = (Button) view.findViewById(R.id.academyQRBT);
        academyQRButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Copies the code as shown on screen rather than re-reading preferences, then
                // constructs AcademyQrCode with the host activity.
                String text = academyCodeText.getText().toString(); // Text to be copied
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("Copied Text", text);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getActivity(), "Academy code copied to clipboard!", Toast.LENGTH_SHORT).show();
                new AcademyQrCode(getActivity());
            }
        });

        Button changeAcademyButton = (Button) view.findViewById(R.id.changeAcademyIDBT);
        changeAcademyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                changeAcademyID();
            }
        });

        Button getYourOwnAppButton = (Button) view.findViewById(R.id.getYourOwnappBT);
        getYourOwnAppButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), PlaystoreActivity.class);
                startActivity(intent);
            }
        });

        ImageView websiteIMG = (ImageView) view.findViewById(R.id.websiteIMG);
        websiteIMG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Each social icon opens its link string resource with ACTION_VIEW, and the system
                // picks the app that handles the URL.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getActivity().getResources().getString(R.string.website_link)));
                startActivity(browserIntent);
            }
        });
        ImageView facebookIMG = (ImageView) view.findViewById(R.id.facebookIMG);
        facebookIMG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getActivity().getResources().getString(R.string.facebook_link)));
                startActivity(browserIntent);
            }
        });
        ImageView instaIMG = (ImageView) view.findViewById(R.id.instaIMG);
        instaIMG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getActivity().getResources().getString(R.string.insta_link)));
                startActivity(browserIntent);
            }
        });
        ImageView youtubeIMG = (ImageView) view.findViewById(R.id.youtubeIMG);
        youtubeIMG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getActivity().getResources().getString(R.string.youtube_link)));
                startActivity(browserIntent);
            }
        });
        ImageView paymentIMG = (ImageView) view.findViewById(R.id.paymentIMG);
        paymentIMG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getActivity().getResources().getString(R.string.payment_link)));
                startActivity(browserIntent);
            }
        });

        // An empty link resource hides its icon entirely, so any of the five links can be dropped
        // by leaving its string empty.
        if (getResources().getString(R.string.website_link).equals(""))
        {
            websiteIMG.setVisibility(View.GONE);
        }
        if (getResources().getString(R.string.facebook_link).equals(""))
        {
            facebookIMG.setVisibility(View.GONE);
        }
        if (getResources().getString(R.string.insta_link).equals(""))
        {
            instaIMG.setVisibility(View.GONE);
        }
        if (getResources().getString(R.string.youtube_link).equals(""))
        {
            youtubeIMG.setVisibility(View.GONE);
        }
        if (getResources().getString(R.string.payment_link).equals(""))
        {
            paymentIMG.setVisibility(View.GONE);
        }


        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only edit_account is handled here. Every other item falls through to Fragment's default,
        // which returns false.
        switch (item.getItemId())
        {
            case R.id.edit_account:
                Intent intent = new Intent(getActivity(), UpdateAccountActivity.class);
                getActivity().startActivityForResult(intent, editRequestCode);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
