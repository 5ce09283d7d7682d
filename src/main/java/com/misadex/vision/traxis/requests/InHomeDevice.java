/*
 * Holds server-sent event connections to devices on the local network, addressed by IP. connect
 * builds a Jersey client with SSE support, opens an EventSource on it and records the pair so
 * disconnect can close both. Each non-empty event payload goes to the current listener, which is
 * cleared after one delivery, so a new listener must be set for each further event.
 */
package com.misadex.vision.traxis.requests;

import com.norvavo.android.Log;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.glassfish.jersey.media.sse.EventListener;
import org.glassfish.jersey.media.sse.EventSource;
import org.glassfish.jersey.media.sse.InboundEvent;
import org.glassfish.jersey.media.sse.SseFeature;

public class InHomeDevice {
  private static final String TAG = "InHomeDevice";
  private static final String STB_ADDRESS_DEVICE = "http://%s/messaging-events";
  private OnEventListener listener;
  /**
   * Links each opened source to the client that created it so both can be closed together.
   */
  private final Map<EventSource, Client> clients = new ConcurrentHashMap<>();

  public EventSource connect(String ip) {
    String setTopBoxAddress = String.format(STB_ADDRESS_DEVICE, ip);
    Client client = ClientBuilder.newBuilder()
        .register(SseFeature.class).build();
    WebTarget target = client.target(setTopBoxAddress);
    EventSource eventSource = EventSource.target(target).build();
    clients.put(eventSource, client);
    // The listener is registered before open so that early events are not missed.
    eventSource.register(new EventListener() {
      @Override
      public void onEvent(InboundEvent inboundEvent) {
        String data = inboundEvent.readData();
        // Empty payloads are logged but not passed on.
        if (data.length() > 0) {
          resolveEvent(data);
        }
        Log.i(TAG, data);
      }
    });
    eventSource.open();
    return eventSource;
  }

  public void disconnect(EventSource source) {
    if (source != null) {
      source.close();
      // A source that connect did not create is still closed; no client is found for it.
      Client client = clients.remove(source);
      if (client != null) {
        client.close();
      }
    }
  }

  public void resolveEvent(String data) {
    if (listener != null) {
      listener.onEvent(data);
      listener = null;
    }
  }

  public void setListener(OnEventListener listener) {
    this.listener = listener;
  }

  public interface OnEventListener {
    void onEvent(String event);
  }
}
