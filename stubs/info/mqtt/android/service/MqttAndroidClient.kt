// Stand-in for info.mqtt.android.service, which no registry here serves: the members the app calls, handed on to
// Paho's MqttAsyncClient, with every callback and listener call brought to the main thread, where the app updates its views.
package info.mqtt.android.service

import android.content.Context
import android.os.Handler
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

class MqttAndroidClient(context: Context, serverURI: String, clientId: String, ack: Ack) {
    private val client = MqttAsyncClient(serverURI, clientId, MemoryPersistence())
    private val main = Handler(context.mainLooper)

    fun setCallback(callback: MqttCallback) = client.setCallback(object : MqttCallback {
        override fun connectionLost(cause: Throwable?) { main.post { callback.connectionLost(cause) } }
        override fun messageArrived(topic: String, message: MqttMessage) { main.post { callback.messageArrived(topic, message) } }
        override fun deliveryComplete(token: IMqttDeliveryToken?) { main.post { callback.deliveryComplete(token) } }
    })

    fun connect(options: MqttConnectOptions, userContext: Any?, listener: IMqttActionListener): IMqttToken =
        client.connect(options, userContext, onMain(listener))

    fun subscribe(topic: String, qos: Int, userContext: Any?, listener: IMqttActionListener): IMqttToken =
        client.subscribe(topic, qos, userContext, onMain(listener))

    // As the Android service does, a message that cannot be sent, not connected included, reaches onFailure.
    fun publish(topic: String, message: MqttMessage, userContext: Any?, listener: IMqttActionListener): IMqttDeliveryToken? =
        try {
            client.publish(topic, message, userContext, onMain(listener))
        } catch (e: MqttException) {
            onMain(listener).onFailure(null, e)
            null
        }

    fun disconnect(): IMqttToken = client.disconnect()

    fun close() = client.close()

    private fun onMain(listener: IMqttActionListener) = object : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) { main.post { listener.onSuccess(asyncActionToken) } }
        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) { main.post { listener.onFailure(asyncActionToken, exception) } }
    }
}
