/*
 * Shows each bonded Bluetooth device as a two-line label with its name and address, then hands the
 * tapped device back to the calling activity. onCreate builds the device list and the label list
 * in the same order. That lets onItemClick map a row position straight back to its device.
 */
package cz.caltara.print;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the bonded Bluetooth devices; tapping one returns it to the caller under the "result"
 * extra with RESULT_OK.
 */
public class SelectDevice extends Activity implements AdapterView.OnItemClickListener
{
    /**
     * Filled once in onCreate; the device at index i is the one whose label sits at row i.
     */
    List<BluetoothDevice> devices;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);

        // Copying the bonded set into a list fixes one order, which both the labels below and the
        // lookup in onItemClick use.
        devices = new ArrayList<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        List<String> names = new ArrayList<>();
        for (BluetoothDevice device : devices)
        {
            names.add(device.getName() + "\n" + device.getAddress());
        }

        ListView list = findViewById(R.id.devices);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent result = new Intent();
        // BluetoothDevice is Parcelable, so the device object itself travels in the extra.
        result.putExtra("result", devices.get(position));
        setResult(RESULT_OK, result);
        finish();
    }
}
