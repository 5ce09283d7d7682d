/*
 * Narrows the upload run to packets that contain crashes: those are sent, every other stored
 * packet is deleted unsent, and no attachment upload step runs.
 */
package com.norvavo.android.session.packet;

import android.util.Log;

import com.norvavo.android.db.Packet;
import com.norvavo.android.protocol.ApiInterface;

import org.json.JSONObject;

public class ProductionPacketUploader extends PacketUploader {

  /**
   * Sends packets with crashes to the server
   * and deletes the rest
   */
  @Override
  void sendData() {
    for (Packet packet : dao.getPacketsWithCrashes()) {
      Log.d(TAG, "Sending packet " + packet.id + " session_key" + packet.session.sessionKey);
      JSONObject data = dao.serializePacket(packet);

      try {
        // A packet is deleted only when the response is handled as success; on a false result or
        // an ApiException it stays stored for the next run.
        if (processResponse(apiInterface.messages(data.toString()))) {
          dao.deletePacket(packet.id);
          Log.d(TAG, "Sent: " + packet.id);
        }
      } catch (ApiInterface.ApiException e) {
        Log.d(TAG, "Failed: " + packet.id, e);
      }
    }

    for (Packet packet : dao.getPacketWithoutCrashes()) {
      dao.deletePacket(packet.id);
      Log.d(TAG, "Prod deleted: " + packet.id);
    }

    dao.cleanUpSessions();
  }


}
