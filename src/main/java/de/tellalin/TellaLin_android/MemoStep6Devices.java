/*
 * Lists the devices of one account and removes a chosen one, with both LoginRepository calls run
 * on one background thread. onCreate builds the list view and starts loadDevices, which fetches
 * the list off the main thread and posts it to showDevices. showDevices fills the devices list and
 * the adapter side by side. A tap goes through confirmRemove to removeDevice, whose server call
 * also runs on the executor and posts its outcome back to the main thread. The executor runs one
 * task at a time, so a removal queued behind a load waits for it to finish.
 */
package de.tellalin.TellaLin_android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.tellalin.TellaLin_android.log.AppLogger;
import de.tellalin.TellaLin_android.model.ClientInfo;
import de.tellalin.TellaLin_android.session.LoginRepository;
import de.tellalin.tellalin_android_2.R;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Device management, opened by the login and registration screens when the server reports that
 * the account has reached its device limit. It lists the devices of the account in the "userId"
 * extra and removes the one the user picks, so that this device can sign in afterwards. Once a
 * device has been removed the screen closes with RESULT_OK.
 */
public class MemoStep6Devices extends MemoStep6Base
{
    private LoginRepository session;
    /**
     * Stays "" when the extra is missing, so the server calls receive an empty string rather than
     * null.
     */
    private String userId = "";
    /**
     * Kept in the same order as the adapter's labels, so one list position indexes both; only
     * showDevices fills the two together.
     */
    private final ArrayList<ClientInfo> devices = new ArrayList<ClientInfo>();
    private ArrayAdapter<String> adapter;
    private TextView infoText;

    /**
     * A single thread, so load and removal tasks run in the order they were submitted and never at
     * the same time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Results are posted here because infoText and the adapter may only be changed on the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devices);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_child);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle("Geräte verwalten");
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("userId")) {
            userId = extras.getString("userId", "");
        }
        session = LoginRepository.getInstance(getApplicationContext());

        infoText = (TextView) findViewById(R.id.devices_info);
        ListView list = (ListView) findViewById(R.id.devices_list);
        // The adapter holds display strings only; the matching ClientInfo is found in devices by
        // position.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position is valid for devices because each label was added together with its
                // ClientInfo.
                confirmRemove(devices.get(position));
            }
        });

        // Called last, because loadDevices and showDevices write to infoText and the adapter,
        // which must already exist.
        loadDevices();
    }

    /**
     * Loads the device list of the account in the background and shows it.
     */
    private void loadDevices()
    {
        infoText.setText("Geräteliste wird geladen ...");
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays null when getDeviceList throws, and showDevices reads null as a failed
                // load, which is not the same as an empty list.
                ArrayList<ClientInfo> result = null;
                try {
                    result = session.getDeviceList(userId);
                } catch (Exception ex) {
                    AppLogger.logErrorWithTag("MemoStep6Devices", "", ex);
                }
                // Copied to a final local so that the posted Runnable can capture it.
                final ArrayList<ClientInfo> loaded = result;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        showDevices(loaded);
                    }
                });
            }
        });
    }

    private void showDevices(ArrayList<ClientInfo> loaded)
    {
        // Both lists are cleared first, so after a failed load no old entries remain tappable.
        devices.clear();
        adapter.clear();
        if (loaded == null) {
            infoText.setText("Die Geräteliste konnte nicht geladen werden. Bitte versuchen Sie es später erneut.");
            return;
        }
        for (ClientInfo device : loaded) {
            devices.add(device);
            // An empty name falls back to the id: a name of "" with the id "abc" shows "abc".
            adapter.add(device.DeviceName.length() > 0 ? device.DeviceName : device.DeviceId);
        }
        if (devices.size() == 0) {
            infoText.setText("Für dieses Benutzerkonto sind keine Geräte angemeldet.");
        } else {
            infoText.setText("Die maximale Anzahl an Geräten ist erreicht. Tippen Sie auf ein Gerät, um es aus der Liste der aktiven Geräte auszutragen.");
        }
    }

    private void confirmRemove(final ClientInfo device)
    {
        // Only "Ja" goes on to removeDevice; "Nein" has no listener and just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Gerät entfernen")
                .setMessage("Soll das Gerät \"" + device.DeviceName + "\" ausgetragen werden?")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        removeDevice(device);
                    }
                })
                .setNegativeButton("Nein", null)
                .show();
    }

    /**
     * Removes the device on the server (account/updateremovedevice/user/account/device/client).
     */
    private void removeDevice(final ClientInfo device)
    {
        infoText.setText("Gerät wird ausgetragen ...");
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                boolean removed = false;
                try {
                    // Any exception leaves removed false, so it is handled as a failed removal.
                    removed = session.verify(device.Userid, device.DeviceId, userId, device.ClientId);
                } catch (Exception ex) {
                    AppLogger.logErrorWithTag("MemoStep6Devices", "", ex);
                }
                final boolean success = removed;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (success) {
                            Toast.makeText(MemoStep6Devices.this, "Das Gerät wurde ausgetragen. Sie können sich jetzt anmelden.", Toast.LENGTH_LONG).show();
                            // The result is set before finish so that the calling screen receives
                            // RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // The list stays as it is, so the user can pick a device again.
                            infoText.setText("Das Gerät konnte nicht ausgetragen werden. Bitte versuchen Sie es später erneut.");
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow closes the screen without setting a result, so the caller gets
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        // shutdown accepts no new tasks but lets a running or queued task run to its end.
        executor.shutdown();
        super.onDestroy();
    }
}
