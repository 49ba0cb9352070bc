/*
 * Sends the app's lamp, room, scene and scene-item configuration to devices on the local network
 * as UDP broadcasts, and asks them for a configuration back. upload serializes
 * LampManager.allLamps and three database tables with Gson into one JSON object. It announces the
 * object's length in a header datagram, then sends the object in 256-character chunks one second
 * apart and waits for a short reply. download broadcasts a request on a second port and parses a
 * single reply datagram. Both methods block on sleeps and socket timeouts, and every error ends in
 * printStackTrace.
 */
package com.zalderix.multylamp.ui.firmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalderix.multylamp.core.DatabaseHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.helper.AppFileUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;

import org.json.JSONObject;
import org.xutils.DbManager;

public class ConfigTransfer implements ContextCallback {
    /**
     * Broadcast destination ports: upload sends to sendPort, and download sends its request to
     * receivePort.
     */
    private int sendPort = 987;
    private int receivePort = 986;
    /**
     * Must run off the main thread, because it sleeps one second per datagram and then waits for
     * the reply. context must be an Activity, because the result dialog is posted with
     * runOnUiThread; any other Context throws ClassCastException, which the catch block swallows.
     */
    @Override
    public void upload(Context context) {
        Log.i("", "start upload");
        Gson gson = new Gson();
        final String lampsJson = gson.toJson(LampManager.allLamps);
        System.out.println("lampsJson:\n"+lampsJson);

        try {
            DbManager dbManager = DatabaseHolder.getInstance().getDatabase(context);
            String roomsJson = gson.toJson(dbManager.findAll(Room.class));
            String scenesJson = gson.toJson(dbManager.findAll(Scene.class));
            String sceneItemsJson = gson.toJson(dbManager.findAll(SceneItem.class));

            // The four keys must match the names that download reads back.
            String str="{\"LampsInfo\":"+lampsJson+",\"RoomsInfo\":"+roomsJson+",\"ScenesInfo\":"+scenesJson+",\"SceneItemsInfo\":"+sceneItemsJson+"}";

            DatagramSocket socket = new DatagramSocket();
            byte[] buf = new byte[100];
            DatagramPacket replyPacket = new DatagramPacket(buf, buf.length);
            InetAddress inetAddress = InetAddress.getByName("255.255.255.255");

            // length counts Java chars, not encoded bytes, and both the header and the chunk
            // boundaries use this count.
            int length = str.length();
            if (length % 256 == 0) {//以256个字符为一包，长度恰为256的倍数时补一个空格，避免最后一包为空
                str = str+" ";
                length = str.length();
            }
            // For a 600-character document the header is "Json_600", announcing the character
            // count before any chunk is sent.
            String header = "Json_"+length;
            byte[] bytes = header.getBytes();
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length, inetAddress, sendPort);
            socket.send(packet);
            System.out.println("发送数据：" + bytes);
            Thread.sleep(1000);//先发包，然后暂停1秒
            // Sends length/256+1 chunks. For length 600 the chunks are 0–256, 256–512 and 512–600.
            // For length 512, padded to 513 above, the third chunk is the single added space.
            for (int i=0; i<length/256+1; i++) {
                String sendStr;
                if (i != length/256) {
                    sendStr = str.substring(i * 256, (i + 1) * 256);
                } else
                    sendStr = str.substring(i * 256, str.length());
                // getBytes uses the platform default charset, so a 256-character chunk takes more
                // than 256 bytes when it holds non-ASCII text.
                bytes = sendStr.getBytes();
                packet = new DatagramPacket(bytes, bytes.length, inetAddress, sendPort);
                System.out.println("发送数据：" + sendStr);
                AppFileUtils.writeToFile(context, str);
                socket.send(packet);
                Thread.sleep(1000);//每包之间暂停1秒
            }
            // Waits up to 5 s for a reply. The 100-byte buffer truncates longer replies.
            socket.setSoTimeout(5000);
            // After 5 s with no reply this throws SocketTimeoutException, which skips the rest of
            // the method, including the dialog.
            socket.receive(replyPacket);
            final String reply = new String(replyPacket.getData(), 0, replyPacket.getLength());
            System.out.println("收到返回数据:" + reply + "服务器IP--getAddress:" + replyPacket.getAddress()+"服务器IP--getSocketAddress:" + replyPacket.getSocketAddress());
            // A reply other than "success" is not treated as an error; it is still shown in the
            // dialog below.
            if (reply.equals("success")) {
                System.out.println("发送成功");
            }
            socket.close();//一次成功后断开连接
            System.out.println("upload config client closed");

            // str was reassigned by the padding, so the anonymous Runnable needs this final copy
            // to capture it.
            final String sent = str;
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setMessage("发送完成，共" + sent.length() + "个字符" + " --- " + reply);
                    dialog.show();
                    Toast.makeText(context, "发送完成，共"+ sent.length() + "个字符", Toast.LENGTH_LONG).show();
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the GetConfigInfo request and takes the first datagram that arrives, so the whole
     * configuration must fit in that one datagram.
     */
    @Override
    public void download(Context context) {

        try {
            DatagramSocket socket = new DatagramSocket();
            // Room for a whole configuration document, the most one datagram holds.
            byte[] buf = new byte[65507];
            DatagramPacket replyPacket = new DatagramPacket(buf, buf.length);
            InetAddress inetAddress = InetAddress.getByName("255.255.255.255");
            byte[] b=("GetConfigInfo").getBytes();
            DatagramPacket packet = new DatagramPacket(b, b.length, inetAddress, receivePort);
            String sendStr="GetConfigInfo";
            System.out.println("发送数据：" + sendStr);
            AppFileUtils.writeToFile(context, sendStr);
            socket.send(packet);
            // With no device answering, the wait ends after 5 s.
            socket.setSoTimeout(5000);
            socket.receive(replyPacket);
            String reply = new String(replyPacket.getData(), 0, replyPacket.getLength());
            System.out.println("收到返回数据:" + reply + "服务器IP--getAddress:" + replyPacket.getAddress() +"服务器IP--getSocketAddress:" + replyPacket.getSocketAddress());
            // An empty datagram skips parsing; any other reply must be a JSON object.
            if(!reply.equals("")) {
                System.out.println("获取成功："+reply);

                JSONObject jsonObject = new JSONObject(reply);
                String lampsJson = jsonObject.getString("LampsInfo");
                // getString throws JSONException when a key is missing, so these three calls
                // require all four keys, even though their values are not kept.
                jsonObject.getString("RoomsInfo");
                jsonObject.getString("ScenesInfo");
                jsonObject.getString("SceneItemsInfo");

                Gson gson = new Gson();
                // LampsInfo holds a JSON array of lamps.
                List<Lamp> lamps = gson.fromJson(lampsJson, new TypeToken<List<Lamp>>(){}.getType());
                // The decoded lamps are printed by index and name.
                for (int i=0; i<lamps.size(); i++) {
                    System.out.println("lamps-"+i+":"+lamps.get(i).getName());
                }
            }
            socket.close();
            System.out.println("client closed");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
