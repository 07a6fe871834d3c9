/*
 * Stores the paired devices in the device table, writing the three flags as 0/1 integers and
 * reading them back as booleans. saveDevice chooses insert or update from the id and from whether
 * an equal device is already in the caller's list. Updates find the row by devid, while deletes
 * use the numeric id. As with the other tables, open() must be called first.
 */
package com.zallezo.cloudcast.database;

import android.content.Context;
import android.database.Cursor;

import com.zallezo.cloudcast.Device;

import java.util.ArrayList;
import java.util.List;

public class DbDevice extends DbBase {

    public DbDevice(Context context) {
        super(context);
    }

    private void insertDevice(Device d) {
        String sql = "insert into device (name, devid, regid, blocked, notify, hideCtrls) values ("
                + quote(d.getName()) + separator
                + quote(d.getDeviceId()) + separator
                + quote(d.getToken()) + separator
                + (d.isBlocked() ? 1 : 0) + separator
                + (d.isNotify() ? 1 : 0) + separator
                + (d.isHideCtrls() ? 1 : 0) + ")";
        db.execSQL(sql);
    }

    private void updateDevice(Device d) {
        String sql = "update device set "
                + "name=" + quote(d.getName()) + ", "
                + "regid=" + quote(d.getToken()) + ", "
                + "blocked=" + (d.isBlocked() ? 1 : 0) + ", "
                + "notify=" + (d.isNotify() ? 1 : 0) + ", hideCtrls="
                + (d.isHideCtrls() ? 1 : 0)
                + " where devid=" + quote(d.getDeviceId());
        db.execSQL(sql);
    }

    public void deleteDevice(Device d) {
        db.execSQL("delete from device where id =" + d.getId());
    }

    /**
     * Inserts only when d has no row id (-1) and no entry equal to it by Device.equals is in list.
     * Otherwise it updates the row matching d's devid, so an unsaved device already in the list
     * rewrites that row instead of adding a duplicate.
     */
    public void saveDevice(Device d, List<Device> list) {
        if (d.getId() == -1 && !list.contains(d)) {
            insertDevice(d);
        } else {
            updateDevice(d);
        }
    }

    public List<Device> getDevices() {
        List<Device> list = new ArrayList<>();
        String sql = "select * from device order by name";
        Cursor cur = db.rawQuery(sql, null);
        if (cur.moveToFirst()) {
            while (!cur.isAfterLast()) {
                // Each flag is true only when the stored integer is exactly 1; any other value
                // reads as false.
                Device d = new Device(cur.getInt(0), cur.getString(1), cur.getString(2),
                        cur.getString(3), cur.getInt(4) == 1, cur.getInt(5) == 1, cur.getInt(6) == 1);
                list.add(d);
                cur.moveToNext();
            }
        }
        cur.close();
        return list;
    }

    public void clearDevices() {
        String sql = "delete from device";
        db.execSQL(sql);
    }

}
