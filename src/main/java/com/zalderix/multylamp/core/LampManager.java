/*
 * Keeps the app's picture of known lamps in the static list allLamps and builds lookup, grouping,
 * packet parsing and persistence on it. A lamp is identified by its MAC together with its lamp id,
 * and findLamp, isSameLamp and upsertLampFromPacket all match on that pair. Status packets from
 * devices come in through upsertLampFromPacket, updateTimerAndAlarm and the lightness setters,
 * which change lamp objects in place. The load methods replace allLamps from the xUtils database
 * reached through DatabaseHolder, and saveLampsToDb writes it back. The grouping helpers only read
 * allLamps, so a load or incoming packets must fill it first.
 */
package com.zalderix.multylamp.core;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalderix.multylamp.WIFI_AWS_IOT_Jellyfish.R;
import com.zalderix.multylamp.config.AppConfig;
import com.zalderix.multylamp.helper.AppFileUtils;
import com.zalderix.multylamp.entity.InnerGroup;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.OuterGroup;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.service.UdpBroadcaster;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

public class LampManager {
    public static boolean nightMode=false;
    private static final String logTag = "a";

    public static List<InnerGroup> innerGroups = new ArrayList<>();
    /**
     * The load methods assign a new list to this field, so a reference taken earlier keeps
     * pointing at the old list.
     */
    public static List<Lamp> allLamps = new CopyOnWriteArrayList<>();
    public static List<Lamp> selectedLamps = new ArrayList<>();
    public static boolean isLoading = false;
    public static List<Lamp> pendingLamps = new ArrayList<>();
    public static String currentWifiName = "";
    static int[][] colorTable = new int[][]{
            {255, 69, 0, 200} //orange
            , {250, 42, 37, 200} //red
            , {248, 211, 6, 200} //yellow
    };


    /**
     * Linear search for the lamp whose MAC and lamp id both match. It returns null when none does,
     * so callers must check before dereferencing.
     */
    public static Lamp findLamp(int lampId, String mac) {
        for (int i = 0; i < allLamps.size(); i++) {
            if (allLamps.get(i).getMac().equals(mac) && allLamps.get(i).getLampId() == lampId) return allLamps.get(i);
        }
        return null;
    }

    /**
     * Collects the lamps of one room that carry this outer group id. An empty group is still
     * returned and gets its name from DataService for that id; otherwise the group takes the name
     * stored on its first lamp.
     */
    public static OuterGroup buildOuterGroup(Context context, int roomId, int groupId) {
        /**
         * 调用这个方法前 需要先执行loadLampsFromDB**/
        List<Lamp> lamps = allLamps;
        OuterGroup outerGroup = new OuterGroup();
        outerGroup.setId(groupId);
        List<Lamp> outerlamps = new ArrayList<>();
        outerGroup.setLamps(outerlamps);

        for (int i = 0; i < lamps.size(); i++) {
            if (lamps.get(i).getOuterGroupId() == groupId && lamps.get(i).getRoomId()==roomId) {
                outerlamps.add(lamps.get(i));
            }
        }
        String name = "";
        if (outerlamps.size() == 0) {
            name = DataService.getOuterGroupName(context, groupId);
        } else {
            name = outerlamps.get(0).getOuterGroupName();
        }
        outerGroup.setName(name);
        return outerGroup;
    }

    public static String formatTimeOfDay(int hour, int min, int sec) {
        // The three parts are packed as hour*65536 + min*256 + sec seconds and added to the
        // current time. For example, hour 0, min 1, sec 4 gives 260 seconds from now, printed as
        // zero-padded 24-hour HH:mm with the seconds dropped.
        long dataTime = System.currentTimeMillis() + (hour * 256 * 256 + min * 256 + sec) * 1000;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(dataTime);
        String h = "" + (cal.get(Calendar.HOUR_OF_DAY) > 9 ? "" : "0") + cal.get(Calendar.HOUR_OF_DAY);
        String m = "" + (cal.get(Calendar.MINUTE) > 9 ? "" : "0") + cal.get(Calendar.MINUTE);
        return h + ":" + m;
    }

    public static List<Lamp> getLampsByRoom(int roomId) {
        List<Lamp> list = new ArrayList<>();
        for (int i = 0; i < allLamps.size(); i++) {
            if (allLamps.get(i).getRoomId()== roomId) list.add(allLamps.get(i));
        }
        return list;
    }

    /**
     * Tries outer group ids 0 through 5 for the room and returns, in id order, only those holding
     * at least one lamp, each named after its first lamp; an empty id gets a DataService name but
     * is left out.
     */
    public static List<OuterGroup> getOuterGroupsForRoom(Context context, final int roomId) {
        /**
         * 调用这个方法前 需要先执行loadLampsFromDB**/
        List<Lamp> lamps = allLamps;
        List<OuterGroup> outerGroups = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            OuterGroup outerGroup = new OuterGroup();
            outerGroup.setId(i);
            List<Lamp> outerlamps = new ArrayList<>();
            outerGroup.setLamps(outerlamps);

            for (int j = 0; j < lamps.size(); j++) {
                if (lamps.get(j).getOuterGroupId() == i && lamps.get(j).getRoomId() == roomId) {
                    outerlamps.add(lamps.get(j));
                }
            }
            String name = "";
            if (outerlamps.size() == 0) {
                name = DataService.getOuterGroupName(context, i);
            } else {
                name = outerlamps.get(0).getOuterGroupName();
                outerGroups.add(outerGroup);
            }

            outerGroup.setName(name);
        }
        return outerGroups;
    }

    public static List<Lamp> getLampsByMac(String mac) {
        List<Lamp> list = new ArrayList<>();
        for (int i = 0; i < allLamps.size(); i++) {
            if (allLamps.get(i).getMac().equals(mac)) list.add(allLamps.get(i));
        }
        return list;
    }

    public static void clearAll() {
        innerGroups.clear();
        allLamps.clear();
        selectedLamps.clear();
        pendingLamps.clear();
    }

    /**
     * The current lamps are saved before the list is cleared. The clear happens even if the save
     * throws. If no row has this wifi name, allLamps stays empty.
     */
    public static void loadLampsFromDBByWifiName(Context context, String wifiName) {
        DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        if(allLamps.size()>0) {
            try {
                db.saveOrUpdate(allLamps);
            } catch (DbException e) {
                e.printStackTrace();
            }
            allLamps.clear();
        }
        try {
            List<Lamp> all = db.selector(Lamp.class).where("wifiName", "=", wifiName).findAll();
            if (all != null && all.size() > 0) {
                allLamps = all;
                // Loaded rows start as not connected with a zero heartbeat time;
                // upsertLampFromPacket marks a lamp connected again when a packet from it arrives.
                for (int i=0;i<allLamps.size();i++){
                    allLamps.get(i).setHeartCheckTime(0);
                    allLamps.get(i).setConnected(false);
                }
            }
            Log.i("", "getLampsFromDBByWifiName allLamps.size:" + allLamps.size() + " wifiName:" + wifiName);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads every stored lamp, whatever its Wi-Fi name. Unlike the per-network load, nothing is
     * saved or cleared first, and when the table is empty or the query fails, allLamps keeps its
     * current contents.
     */
    public static void loadLampsFromDB(Context context) {
        DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        try {
            List<Lamp> all = db.findAll(Lamp.class);
            if (all != null && all.size() > 0) {
                Log.i("", "getLampsFromDB all.size:" + all.size());
                allLamps = all;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        Log.i("", "getLampsFromDB allLamps.size:" + allLamps.size());
    }

    /**
     * Builds three scenes for the room, ordered 0 to 2 with the localized Romantic, Dinner and
     * Sleep names, with image paths under the app directory made from each name plus a Big
     * variant.
     */
    public static void createDefaultScenes(Context context,Room room) {
        String[] names = new String[]{context.getString(R.string.Romantic), context.getString(R.string.Dinner),context.getString(R.string.Sleep)};
        DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        List<Scene> scenes = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            Scene scene = new Scene();
            scene.setRoomId(room.getId());
            scene.setMyOrder(i);
            scene.setName(names[i]);
            scene.setStringPath(AppFileUtils.getAppDir(context) + "/defaultScene" + names[i]);
            scene.setStringBitPicPath(AppFileUtils.getAppDir(context)+"/defaultScene"+names[i]+"Big");
            scenes.add(scene);
        }
        // A DbException stops the remaining saves and is only printed, so whatever was written
        // before the failure stays in the database.
        try {
            db.save(scenes);
            // Each color's sceneId is copied from its scene only after the scenes are saved, and
            // the colors are saved afterwards.
            for(int i=0;i<scenes.size();i++) {
                Scene scene = scenes.get(i);
                for(int j = 0; j< scene.defaultSceneColors.size(); j++){
                    scene.defaultSceneColors.get(j).setSceneId(scene.getSceneId());
                }
                db.save(scene.defaultSceneColors);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies a timer and alarm body, which needs at least 16 bytes, to the lamp matching mac and
     * id; if no lamp matches, nothing changes. Bytes 0 and 4 enable the on and off timers when
     * they equal 2, and the next three bytes hold hour, minute and second. Bytes 8 and 12 control
     * the alarm and nature wake: 1 turns that setting off, 2 turns it on with the three time bytes
     * that follow, and any other value leaves it as it was.
     */
    public static void updateTimerAndAlarm(String mac, int id, byte[] cbody) {
        for (int i = 0; i < allLamps.size(); i++) {
            if (allLamps.get(i).getMac().equals(mac) && allLamps.get(i).getLampId() ==id) {
                Lamp lamp = allLamps.get(i);
                boolean timerOn = (cbody[0]&0xff) == 2;
                lamp.setTimerOnONOn(timerOn);
                if(timerOn)
                    lamp.setTimerONTime(formatTimeOfDay(cbody[1]&0xff,cbody[2]&0xff,cbody[3]&0xff));

                boolean timerOff = (cbody[4]&0xff) == 2;
                lamp.setTimerOnOFFOn(timerOff);
                if(timerOff)
                    lamp.setTimerOFFTime(formatTimeOfDay(cbody[5]&0xff,cbody[6]&0xff,cbody[7]&0xff));

                switch(cbody[8]&0xff){
                    case 1:
                        lamp.setAlarmOn(false);
                        break;
                    case 2:
                        lamp.setAlarmOn(true);
                        lamp.setAlarmTime(formatTimeOfDay(cbody[9]&0xff,cbody[10]&0xff,cbody[11]&0xff));
                        break;
                }

                switch(cbody[12]&0xff){
                    case 1:
                        lamp.setNatureWakeOn(false);
                        break;
                    case 2:
                        lamp.setNatureWakeOn(true);
                        lamp.setNatureWakeTime(formatTimeOfDay(cbody[13]&0xff,cbody[14]&0xff,cbody[15]&0xff));
                        break;
                }
            }
        }
    }

    /**
     * Turns a status packet into a Lamp and either refreshes the matching entry in allLamps or
     * appends it; it returns true only when a lamp was added. Byte 0 is the power state (0x01 or
     * 0x11 mean on), and bytes 1 to 6 are lightness, R, G, B, mode and type, so at least seven
     * bytes are required. Bytes 7 to 11 are read only when present. Because the method is static
     * synchronized, two concurrent calls cannot both miss the lookup and add the same lamp twice.
     */
    public static synchronized boolean upsertLampFromPacket(Context context,String wifiName,String ip,String mac,int id, byte[] cbody) {
        Lamp lamp = new Lamp();
        lamp.setConnected(true);
        lamp.setRoomId(-1);
        lamp.setOuterGroupId(1);
        lamp.setGroupId(0);
        lamp.setOuterGroupName(DataService.getOuterGroupName(context, 1));
        lamp.setIp(ip);
        lamp.setMac(mac);
        lamp.setLampId(id & 0xff);
        // An int name is picked even for a packet from a known lamp, and it is kept only if the
        // lamp turns out to be new.
        lamp.setIntName(nextFreeIntName());
        lamp.setOn((cbody[0]&0xff) == 0x01 || (cbody[0]&0xff) == 0x11);
        lamp.setLightness(cbody[1]&0xff);
        lamp.setR(cbody[2]&0xff);
        lamp.setG(cbody[3]&0xff);
        lamp.setB(cbody[4]&0xff);
        lamp.setModeId(cbody[5]&0xff);
        lamp.setType(cbody[6]&0xff);
        lamp.setWifiName(wifiName);

        Log.d(logTag, "get lamp info , mac:" + mac +" lampId:"+lamp.getLampId());
        boolean flag = false;
        for (int i = 0; i < allLamps.size(); i++) {
            if (allLamps.get(i).getMac().equals(lamp.getMac()) && allLamps.get(i).getLampId() == lamp.getLampId()) {
                flag = true;
                Log.d(logTag, "find same lamp");
                allLamps.get(i).setConnected(true);
                // The lamp is already marked connected here, so for Multi and SingleLamp products
                // a Wi-Fi name mismatch returns false with the connection flag set and every other
                // field unchanged.
                if (!lamp.getWifiName().equals(allLamps.get(i).getWifiName())){
                    if(AppConfig.product == ConfigEntity.Product_Entity.Multi||AppConfig.product == ConfigEntity.Product_Entity.SingleLamp) {
                        Log.i("", "wifi name changed!!! ignore this update.");
                        return false;
                    }
                }
                allLamps.get(i).setIp(ip);
                allLamps.get(i).setOn(lamp.isOn());
                allLamps.get(i).setR(lamp.getR());
                allLamps.get(i).setG(lamp.getG());
                allLamps.get(i).setB(lamp.getB());
                allLamps.get(i).setLightness(lamp.getLightness());
                allLamps.get(i).setModeId(lamp.getModeId());
                allLamps.get(i).setType(lamp.getType());
                Log.i("", "update lamp");
                Log.i("", "lamp.state:"+lamp.getState());
                Log.i("", "lamp.R:"+lamp.getR()+" G:"+lamp.getG()+" B:"+lamp.getB());
                // Byte 7 is the product type; here, type 1 turns the music flag on and any other
                // type turns it off.
                if (cbody.length >= 8) {//产品类型
                    int type = cbody[7]&0xff;//获取产品类型
                    if (type == 1)
                        allLamps.get(i).setHasMusic(true);
                    else allLamps.get(i).setHasMusic(false);
                    allLamps.get(i).setProductType(type);
                }
                if (cbody.length >= 9) allLamps.get(i).setLightness_d(cbody[8]&0xff);
                // Byte 9, when present, overrides the music flag from byte 7. Bit 0x01 is music
                // and bit 0x02 is microphone, so 0x03 sets both and 0x02 sets only the microphone.
                if (cbody.length >= 10) {
                    allLamps.get(i).setHasMusic(((cbody[9]&0xff) &0x01) != 0);//音乐和麦克风
                    allLamps.get(i).setHasMai(((cbody[9]&0xff) &0x02) != 0);
                }
                if (cbody.length >= 11) allLamps.get(i).setWhite(cbody[10]&0xff);
                // Byte 11 values 0, 1 and 2 select the RGB, white and mode states; any other value
                // keeps the current state.
                if (cbody.length >= 12) {
                    switch (cbody[11]&0xff){
                        case 0:
                            allLamps.get(i).setState(Lamp.STATE_RGB);
                            break;
                        case 1:
                            allLamps.get(i).setState(Lamp.STATE_WHITE);
                            break;
                        case 2:
                            allLamps.get(i).setState(Lamp.STATE_MODE);
                            break;
                    }
                }
            }
        }
        // The same optional bytes are parsed into the candidate lamp, where types 1 and 2 turn
        // music on. The name is set only when byte 7 exists: for example, type 0 with int name 3
        // becomes the type-0 device name followed by 3.
        if (cbody.length >= 8) {//产品类型
            int t = cbody[7]&0xff;
            if (t == 1||t==2) lamp.setHasMusic(true);
            lamp.setProductType(t);
            String name=LampNames.getDeviceName(context, lamp.getProductType())+ lamp.getIntName();
            lamp.setName(name);
        }
        if (cbody.length >= 9) {
            lamp.setLightness_d(cbody[8]&0xff);
            Log.i("", "Lightness_d:"+lamp.getLightness_d());
        }
        if (cbody.length >= 10) {
            lamp.setHasMusic(((cbody[9]&0xff) &0x01) != 0);
            lamp.setHasMai(((cbody[9]&0xff) &0x02) != 0);
        }
        if (cbody.length >= 11) lamp.setWhite(cbody[10]&0xff);
        if (cbody.length >= 12) {
            switch (cbody[11]&0xff){
                case 0:
                    lamp.setState(Lamp.STATE_RGB);
                    break;
                case 1:
                    lamp.setState(Lamp.STATE_WHITE);
                    break;
                case 2:
                    lamp.setState(Lamp.STATE_MODE);
                    break;
            }
        }
        if (!flag) {
            Log.i("aaa","Found new lamp");
            // A new lamp goes into room 1 for Bluetooth or Multi builds and otherwise keeps the -1
            // room set at the start.
            if(AppConfig.protocol == ConfigEntity.Protocol.Bluetooth || AppConfig.product == ConfigEntity.Product_Entity.Multi)
                lamp.setRoomId(1);
            else
                lamp.setRoomId(-1);
            allLamps.add(lamp);
            return true;
        }
        return false;
    }

    public static boolean isSameLamp(Lamp l1, Lamp l2) {
        return l1.getMac().equals(l2.getMac()) && l1.getLampId() == l2.getLampId();
    }

    /**
     * Returns the smallest int name from 1 to 50 that no lamp uses. For each candidate, the inner
     * loop breaks on a match, and reaching the last lamp without one returns that candidate; with
     * names 1, 2 and 4 in use, the result is 3. If 1 to 50 are all taken, or allLamps is empty so
     * the inner loop never runs, the result is 1.
     */
    public static int nextFreeIntName(){
        int i=1;
        while(true) {
            for(int j=0;j<allLamps.size();j++){
                if (allLamps.get(j).getIntName() ==  i) break;
                if (j == allLamps.size() - 1)return i;
            }
            i++;
            if(i > 50) return 1;
        }
    }

    public static List<Lamp> getLampsByIp(String ip){
        List<Lamp> list = new ArrayList<>();
        for (int i = 0; i < allLamps.size(); i++) {
            if (allLamps.get(i).getIp().equals(ip)) list.add(allLamps.get(i));
        }
        return list;
    }

    /**
     * saveOrUpdate inserts new lamps and updates stored ones. Any exception is only printed, so
     * callers cannot tell that a save failed.
     */
    public static void saveLampsToDb(Context context) {
        DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        try {
            db.saveOrUpdate(allLamps);
            System.out.println("保存lamp信息成功：" + allLamps.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Byte 0 is the lightness. A lamp with this mac and id must already be in allLamps, since
     * findLamp returns null otherwise.
     */
    public static void setLightnessFromPacket(String mac, int id, byte[] cbody) {
        int lightness = cbody[0]&0xff;
        findLamp(id, mac).setLightness(lightness);
    }

    /**
     * Queries the database directly and leaves allLamps untouched; a query error is printed and
     * reported as false.
     */
    public static boolean hasLampsForWifi(Context context, String wifiName) {
        DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        try {
            List<Lamp> all = db.selector(Lamp.class).where("wifiName", "=", wifiName).findAll();
            if (all != null && all.size() > 0) {
                Log.i("", "getLampsFromDBByWifiName allLamps.size:" + all.size());
                return true;
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Order matters here. The in-memory lamps are saved first, then every stored row is marked
     * disconnected, and then the lists are emptied and the cached DbManager dropped, so the next
     * getDatabase call creates one again.
     */
    public static void resetLampState(Context context) {

        LampManager.saveLampsToDb(context);

        DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        try {
            Log.i("", "prepare");
            db.execNonQuery("UPDATE Lamp SET connected = 0 ;");
            Log.i("", "updated");
        } catch (DbException e) {
            e.printStackTrace();
        }
        innerGroups.clear();
        allLamps.clear();
        selectedLamps.clear();
        pendingLamps.clear();
        DatabaseHolder.resetDatabase();
    }

    // adds three placeholder lamps (ids 1..3) built from a fixed status packet
    public static void addPlaceholderLamps(final Context context,String wifiName){
        //开关状态、亮度、颜色
        byte opState=0x11;
        int brightness=0x32;
        int red=0;
        int green=0;
        int blue=0;
        int color=0;//模式
        int type=0x94;
        int productType=0;
        int lightnessD=2;

        // Nine bytes: power 0x11, which upsertLampFromPacket counts as on, then lightness, zero
        // colour and mode, type, product type 0 and lightness_d 2. Bytes 9 to 11 are absent, so
        // music, microphone, white and state are not set from this packet.
        final byte[] cbody = new byte[]{opState,(byte)brightness,(byte)red,(byte)green,(byte)blue,(byte)color,(byte)type,(byte)productType,(byte)lightnessD};
        // All three lamps share the MAC mac2 and differ only by lamp id, so a repeated call
        // matches the existing entries and adds nothing.
        for(int i=0;i<3;i++){
            upsertLampFromPacket(context, wifiName, "ip no use" ,"mac2",i+1,cbody);
        }
    }

    /**
     * Byte 0 is stored as the second lightness value. As with setLightnessFromPacket, the lamp
     * must already be in allLamps, because findLamp returns null otherwise.
     */
    public static void setColorLightnessFromPacket(String mac, int id, byte[] cbody) {
        int lightness = cbody[0]&0xff;
        Lamp l = findLamp(id, mac);
        Log.i("", "收到双色亮度:"+lightness);
        Log.i("", "lamp.mac:"+l.getMac());
        l.setLightness_d(lightness);
    }

    /**
     * Broadcasts a JSON object whose single time property is the current epoch time in whole
     * seconds, that is, milliseconds divided by 1000.
     */
    public static void sendTimeSync() {
        Gson gson = new Gson();
        JsonObject timeJson = new JsonObject();
        timeJson.addProperty("time", (System.currentTimeMillis()/1000));
        String jsonTime = gson.toJson(timeJson);

        UdpBroadcaster.getInstance().broadcast(jsonTime);
    }

    /**
     * Returns false whenever AppConfig.enableMusic is off; otherwise it returns true as soon as
     * any lamp has its music flag set.
     */
    public static boolean anyLampHasMusic() {
        for (int i = 0; i < allLamps.size(); i++) {
            if (AppConfig.enableMusic && allLamps.get(i).isHasMusic())
                return true;
        }
        return false;
    }

    public static boolean isLampDeviceName(String name){
        return name!=null && (name.startsWith("ELK_BLE") || name.startsWith("Jellyfish") || name.equals("Afjhde") || name.startsWith("SI"));
    }

    public static boolean isMusicDeviceName(String name){
        return name!=null && (name.contains("WSL_") || name.contains("Jellyfish_") || name.startsWith("JellyfishMusic_"));
    }

    /**
     * Unique MACs in first-seen order, so a MAC shared by several lamp ids appears once.
     */
    public static List<String> getDistinctMacs(){
        List<String> macs = new ArrayList<>();
        for(int i=0;i<allLamps.size();i++){
            boolean flag=false;
            for(int j=0;j<macs.size();j++){
                if(macs.get(j).equals(allLamps.get(i).getMac())){
                    flag=true;
                    break;
                }
            }
            if(!flag)
                macs.add(allLamps.get(i).getMac());
        }
        return macs;
    }

    /**
     * Builds seven rooms with ids 1 to 7 in resource order, with picture paths made from each
     * name; nothing is saved here.
     */
    public static List<Room> createDefaultRooms(Context context){
        String[] roomStr = new String[]{
                context.getString(R.string.SittingRoom)
                , context.getString(R.string.BedRoom)
                , context.getString(R.string.KitchenRoom)
                , context.getString(R.string.WashingRoom)
                , context.getString(R.string.ReadingRoom)
                , context.getString(R.string.LivingRoom)
                , context.getString(R.string.EatingRoom)
        };
        List<Room> rooms = new ArrayList<>();
        for (int i = 0; i < roomStr.length; i++) {
            Room room = new Room();
            room.setId(i+1);
            room.setName(roomStr[i]);
            room.setPicPath(AppFileUtils.getAppDir(context)+"/defaultScene"+room.getName());
            rooms.add(room);
        }
        return rooms;
    }

    /**
     * Like createDefaultScenes, but covers every room stored in the database and saves nothing:
     * each room gets three scenes ordered 0 to 2. If reading the rooms fails, the error is printed
     * and an empty list is returned.
     */
    public static List<Scene> getDefaultScenesForRooms(Context context){
        List<Room> rooms = new ArrayList<>();
        String[] names = new String[]{context.getString(R.string.Romantic), context.getString(R.string.Dinner),context.getString(R.string.Sleep)};
        DbManager db = DatabaseHolder.getInstance().getDatabase(context);
        try {
            rooms = db.findAll(Room.class);
            Log.i("","room.size:"+rooms.size());
        } catch (DbException e) {
            e.printStackTrace();
        }
        List<Scene> scenes = new ArrayList<>();
        for (int ri = 0; ri < rooms.size(); ri++) {
            for (int i = 0; i < names.length; i++) {
                Scene scene = new Scene();
                scene.setRoomId(rooms.get(ri).getId());
                scene.setMyOrder(i);
                scene.setName(names[i]);
                scene.setStringPath(AppFileUtils.getAppDir(context) + "/defaultScene" + names[i]);
                scene.setStringBitPicPath(AppFileUtils.getAppDir(context)+"/defaultScene"+names[i]+"Big");
                scenes.add(scene);
            }
        }
        return scenes;
    }
}
