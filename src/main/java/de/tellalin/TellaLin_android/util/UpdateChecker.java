/*
 * Reads the "v#v#v#url" string from AppPrefs and compares its first three numbers with the version
 * fixed in checkForUpdate. If the server version is newer, it shows either a download dialog or,
 * while a mandatory sync is pending, a notice to sync first. checkForUpdate returns false when it
 * shows a dialog or when the user has opted out of this exact string, and otherwise returns the
 * mandatory flag it was given. The opt-out button saves the whole string in AppPrefs, which
 * silences later optional prompts until the string changes.
 */
package de.tellalin.TellaLin_android.util;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

public class UpdateChecker {

    private static void showUpdateDialog(final Context context,boolean mandatory,final String url,final String versionInfo)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        String message;


        if (mandatory)
        {
            alertDialogBuilder.setTitle("Update erforderlich!");
            message = "Aus funktionellen Gründen ist ein Update auf die neueste Version von TellaLin erforderlich. Bitte laden Sie jetzt die neue Installationsdatei auf Ihr Gerät und führen die Installation durch.";
        }
        else
        {
            alertDialogBuilder.setTitle("Update verfügbar");
            message = "Es ist ein update auf die neueste Version von TellaLin verfügbar. Sie können sich die neue Installationsdatei auf Ihr Gerät laden und installieren.";
        }

        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setPositiveButton("Laden", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int arg1)
            {
                // The file name is the text after the last '/', so "…/TellaLin.apk" becomes
                // "TellaLin.apk".
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri uri = Uri.parse(url);
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setTitle(fileName);
                request.setDescription("Downloading");
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file is saved under that name in the public Downloads folder, where the user
                // installs it.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                downloadManager.enqueue(request);
            }
        });

        alertDialogBuilder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int arg1)
            {
                dialog.dismiss();
            }
        });

        // Only optional updates can be turned off, so a mandatory one asks again on every check.
        if (!mandatory)
        {
            alertDialogBuilder.setNeutralButton("Abbrechen und nicht mehr fragen", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int arg1)
                {
                    AppPrefs prefs = AppPrefs.getInstance(context);
                    prefs.setVersionForUpdateDialog(versionInfo);
                    dialog.dismiss();
                }
            });
        }

        // The back key or a touch outside the dialog cannot close it; the user has to pick a
        // button.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.create();
        alertDialogBuilder.show();

    }

    public static boolean checkForUpdate(final Context context, boolean mandatory, boolean pendingMandatorySync)
    {
        AppPrefs prefs = AppPrefs.getInstance(context);

        String versionAndDownload = prefs.getVersionAndDownloadString();

        //Check if user has already disabled this version. (v, v, v, url)
        if(prefs.getVersionForUpdateDialog().equals(versionAndDownload) && mandatory == false)
        {
            // The match is on the whole string, so any change to a version part or the URL brings
            // the dialog back.
            return false;
        }

        // With no usable data, no dialog is shown and the caller's mandatory flag comes back
        // unchanged.
        if(versionAndDownload.length() == 0 || versionAndDownload.contains("#") == false) return mandatory;

        // A limit of 4 keeps any '#' inside the URL in the fourth part.
        String versionAndDownloadSplitted[] = versionAndDownload.split("#",4);

        if(versionAndDownloadSplitted.length < 4) return mandatory;

        String currentVersion = "2.0.5.0"; // <--------------- Hier Version anpassen
        String[] versionArray = currentVersion.split("\\.");

        if(versionArray.length < 3) return false;

        Boolean newVersionAvailable = false;


        // Der erste ungleiche Versionsteil entscheidet (1., 2., 3. Versteil); ein spaeterer Teil zaehlt nur bei gleichen frueheren.
        for(int part = 0; part < 3; part++)
        {
            // An empty or non-numeric part is skipped, and the next part decides.
            if(versionAndDownloadSplitted[part].length() == 0 || !android.text.TextUtils.isDigitsOnly(versionAndDownloadSplitted[part])) continue;
            // With the current version 2.0.5, "2#1#0#…" gives 0 and then 1, so it counts as newer;
            // "1#9#9#…" gives -1 and stops as older; the fourth version part is never compared.
            int difference = Integer.parseInt(versionAndDownloadSplitted[part]) - Integer.parseInt(versionArray[part]);
            if(difference != 0)
            {
                newVersionAvailable = difference > 0;
                break;
            }
        }

        if(newVersionAvailable)
        {
            String temp = versionAndDownloadSplitted[3];
            temp = temp.trim();
            // The link must start with "http" and end in ".apk"; otherwise nothing is offered.
            if(temp.length() == 0 || temp.startsWith("http") == false || temp.endsWith(".apk") == false) return mandatory;

            //Pruefe auf "pendingMandatorySync" und zeige entsprechenden Dialog an!
            if(pendingMandatorySync == false)
            {
                showUpdateDialog(context,mandatory,temp,versionAndDownload);
            }
            else
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setTitle("Update verfügbar");
                alertDialogBuilder.setMessage("Bitte führen Sie vor dem Update eine Synchronisierung Ihrer Daten durch!");
                alertDialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int arg1)
                    {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
            // Reached only after a dialog has been shown, and a mandatory update also returns
            // false here.
            return false;
        }
        return mandatory;
    }

}
