package com.mivenex.Cmd;

import android.util.Log;

import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeJson;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.Set;

/**
 * The MQTT status connection (Server.getMqtt()) that SendTcpStatus feeds in parallel with
 * ConnTcpStatus. A request that lists devices (body.listen, the 202110 subscription) subscribes
 * one topic per listened tid; every message published there is handed to
 * SendTcpStatus.addMsg(String).
 */
public class ConnMQTTStatus implements MqttCallback
{
    private static ConnMQTTStatus _instance = new ConnMQTTStatus();
    private MqttClient _client;

    public static ConnMQTTStatus getInstance()
    {
        return _instance;
    }

    /**
     * Returns at once; connecting and subscribing run on a new thread.
     */
    public void putRequest(final CmdRequest req)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                subscribe(req);
            }
        }.start();
    }

    /**
     * Synchronized so two requests started at once do not both create a client.
     */
    synchronized void subscribe(CmdRequest req)
    {
        TreeNode tree = new TreeNode();
        // A body that does not parse or lists no tid subscribes nothing and leaves the connection
        // as it is.
        if (!TreeJson.parse(tree, req._req))
            return;
        Set<String> tids = tree.node("body.listen").enumerator(-1);
        if (tids.isEmpty())
            return;

        try
        {
            // A new client replaces one that is missing or disconnected. The client id is "app"
            // plus the uid, so under MQTT two clients of one uid share an id and the broker keeps
            // only one connected.
            if (_client == null || !_client.isConnected())
            {
                _client = new MqttClient(Server.getMqtt(), "app" + UtilsField.uid(), new MemoryPersistence());
                _client.setCallback(this);
                _client.connect();
            }
            // Each listened tid is its own topic name.
            for (String tid : tids)
                _client.subscribe(tid);
        }
        catch (Exception e)
        {
            Log.i("lzhMqtt", "subscribe " + e.toString());
        }
    }

    @Override
    public void connectionLost(Throwable cause)
    {
        // Nothing reconnects here; the next request that lists devices connects again.
        Log.i("lzhMqtt", "lost " + cause);
    }

    @Override
    public void messageArrived(String topic, MqttMessage message)
    {
        // The payload is decoded with the platform charset, UTF-8 on Android.
        SendTcpStatus.addMsg(new String(message.getPayload()));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token)
    {
    }
}
