/*
 * Runs MainActivity under Robolectric against a real mosquitto broker started for each test on a
 * local port with password login, plus a second Paho client that acts as the device: it publishes
 * readings on the iot topic and queues every payload arriving on the cmd topic. Setup order
 * matters: config and password file, broker, server property, activity, wait for the app's single
 * subscription, then the device. Each wait goes through `until`, which idles the main looper so
 * the app's posted callbacks run. The AlarmSoundPool shadow exposes plays, pauses and
 * still-looping streams, read from the activity's `soundPool` field by reflection.
 */
package com.dravovel.heartbeat

import android.media.SoundPool
import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.LinkedBlockingQueue
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSoundPool
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainActivityTest.AlarmSoundPool::class])
class MainActivityTest {
    /** Robolectric's SoundPool shadow records plays only; this one counts pauses too and gives each play its own stream. */
    @Implements(SoundPool::class)
    class AlarmSoundPool : ShadowSoundPool() {
        var pauses = 0
        /**
         * Reads the superclass's private `playedSounds` list, so the count includes plays recorded
         * by the base shadow.
         */
        val plays get() = ReflectionHelpers.getField<List<*>>(this, "playedSounds").size
        val looping = mutableSetOf<Int>()
        /**
         * Returns the new play count as the stream id, so the first play gets 1 and the second 2;
         * every stream is marked looping whatever `loop` says.
         */
        @Implementation override fun _play(soundID: Int, left: Float, right: Float, priority: Int, loop: Int, rate: Float) =
            super._play(soundID, left, right, priority, loop, rate).let { plays }.also { looping.add(it) }
        /**
         * Both pause and stop end a stream's looping, but only pause is counted.
         */
        @Implementation fun pause(streamID: Int) { pauses++; looping.remove(streamID) }
        @Implementation fun stop(streamID: Int) { looping.remove(streamID) }
    }

    private val normal = """{"date":1,"heartRate":72,"SPO2":98,"Temperature":36.56}"""
    /**
     * Binding port 0 and closing at once yields a port free at that moment, not one reserved for
     * the broker.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val dir = File(System.getProperty("java.io.tmpdir"), "heartbeat-mosquitto-$port")
    private var broker: Process? = null
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var device: MqttClient
    private val commands = LinkedBlockingQueue<String>()

    private fun startBroker() {
        broker = ProcessBuilder("mosquitto", "-c", File(dir, "mosquitto.conf").path).inheritIO().start()
        // The looper is not idled because readiness depends only on the broker accepting a TCP
        // connection; gives up after ten seconds like every wait.
        until(idle = false) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    /**
     * Waiting for exit frees the port before a restart on the same port.
     */
    private fun stopBroker() = broker?.run { destroy(); waitFor() }

    /**
     * The condition is checked before any sleep, so a wait that is already satisfied returns at
     * once; a failed wait throws IllegalStateException "timed out".
     */
    private fun until(idle: Boolean = true, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            if (idle) shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun connectDevice() {
        device = MqttClient("tcp://127.0.0.1:$port", "device", MemoryPersistence())
        device.connect(MqttConnectOptions().apply { userName = "emqx"; password = "YOUR_MQTT_PASSWORD".toCharArray() })
        // Runs on Paho's thread, hence a blocking queue that tests can read from the main thread.
        device.subscribe(activity.getString(R.string.cmdTopic), 1) { _, message -> commands.add(message.toString()) }
    }

    /**
     * Counts log lines rather than asking the client, so a resubscribe after reconnect raises it
     * from 1 to 2.
     */
    private fun subscriptions() = ShadowLog.getLogsForTag(MainActivity.TAG).count { it.msg == "Subscribed to ${activity.getString(R.string.iotTopic)}" }

    /**
     * QoS 0 and not retained: a message sent before the app subscribes is lost.
     */
    private fun send(json: String) = device.publish(activity.getString(R.string.iotTopic), json.toByteArray(), 0, false)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun warning() = activity.findViewById<View>(R.id.TextViewWarning).visibility

    private fun alarm() = Shadow.extract<AlarmSoundPool>(ReflectionHelpers.getField(activity, "soundPool"))

    /** The broker lets in only the app's user and password. */
    @Before fun start() {
        dir.mkdirs()
        // Listens on loopback only and refuses clients without a password in the file below.
        File(dir, "mosquitto.conf").writeText("listener $port 127.0.0.1\nallow_anonymous false\npassword_file ${dir.path}/passwd\n")
        ProcessBuilder("mosquitto_passwd", "-c", "-b", "$dir/passwd", "emqx", "YOUR_MQTT_PASSWORD").inheritIO().start().waitFor()
        startBroker()
        // Set before the activity is built, so it is already in place while the activity is
        // created.
        System.setProperty("mqtt.server", "tcp://127.0.0.1:$port")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller.get()
        // Guards every test's first `send`, which would otherwise be dropped if it arrived before
        // the app subscribed.
        until { subscriptions() == 1 }
        connectDevice()
    }

    @After fun stop() {
        stopBroker()
        dir.deleteRecursively()
    }

    @Test fun startShowsTheScreenAndSubscribes() {
        for (id in listOf(R.id.displayText, R.id.textViewHealthStatus, R.id.textViewHeartRateValue, R.id.textViewBloodOxygenValue,
                R.id.textViewTemperatureValue, R.id.textViewTemperature2Value)) assertNotNull(activity.findViewById(id))
        assertEquals(View.INVISIBLE, warning())
        assertEquals(1, subscriptions())
        // Taken before destroy, since the test then checks that this inner connection closes.
        val client = ReflectionHelpers.getField<MqttAsyncClient>(ReflectionHelpers.getField(activity, "mqttClient"), "client")
        controller.destroy()
        until { !client.isConnected }
    }

    @Test fun readingShowsLiveValues() {
        send(normal)
        until { text(R.id.displayText) == normal }
        assertEquals("72 BPM", text(R.id.textViewHeartRateValue))
        assertEquals("98 %", text(R.id.textViewBloodOxygenValue))
        assertEquals("36.56 °C", text(R.id.textViewTemperatureValue))
        // Both expected second-temperature values come from the app's own computation for each
        // first reading.
        assertEquals("35.82 °C", text(R.id.textViewTemperature2Value))
        send("""{"date":1,"heartRate":72,"SPO2":98,"Temperature":36.5}""")
        until { text(R.id.textViewTemperatureValue) == "36.50 °C" }
        assertEquals("35.98 °C", text(R.id.textViewTemperature2Value))
    }

    @Test fun readingIsJudgedAndCommandSent() {
        send(normal)
        until { commands.isNotEmpty() }
        assertEquals("健康状态：正常", text(R.id.textViewHealthStatus))
        // A normal reading brings command "0"; each abnormal one brings "1".
        assertEquals("0", commands.take())
        send("""{"date":1,"heartRate":120,"SPO2":90,"Temperature":36.56}""")
        until { commands.isNotEmpty() }
        assertEquals("健康状态：异常 - 心率 血氧", text(R.id.textViewHealthStatus))
        assertEquals("1", commands.take())
        send("""{"date":1,"heartRate":72,"SPO2":98,"Temperature":38.25}""")
        until { commands.isNotEmpty() }
        assertEquals("健康状态：异常 - 体温", text(R.id.textViewHealthStatus))
        assertEquals("1", commands.take())
    }

    @Test fun abnormalReadingSoundsTheAlarmUntilANormalOne() {
        // One play has already happened during setup, before any reading arrives.
        assertEquals(1, alarm().plays)
        send("""{"date":1,"heartRate":50,"SPO2":98,"Temperature":36.56}""")
        until { warning() == View.VISIBLE }
        assertEquals(2, alarm().plays)
        send(normal)
        until { warning() == View.INVISIBLE }
        // Back to normal must leave exactly two pauses in all.
        assertEquals(2, alarm().pauses)
    }

    @Test fun deviceNotWornClearsValuesAndAlarm() {
        send("""{"date":1,"heartRate":72,"SPO2":80,"Temperature":36.56}""")
        until { warning() == View.VISIBLE }
        send("""{"date":0}""")
        until { warning() == View.INVISIBLE }
        for (id in listOf(R.id.textViewHeartRateValue, R.id.textViewBloodOxygenValue, R.id.textViewTemperatureValue, R.id.textViewTemperature2Value))
            assertEquals("请佩戴好监测设备", text(id))
        assertEquals(2, alarm().pauses)
    }

    @Test fun lostConnectionIsMadeAgain() {
        send("""{"date":1,"heartRate":50,"SPO2":98,"Temperature":36.56}""")
        until { warning() == View.VISIBLE }
        stopBroker()
        startBroker()
        until { subscriptions() == 2 }
        // After the reconnect the alarm stream from before the outage is still looping.
        assertEquals(1, alarm().looping.size)
        // The broker restart also dropped the device, so it connects again.
        connectDevice()
        send(normal)
        until { text(R.id.textViewHeartRateValue) == "72 BPM" }
        assertEquals(emptySet<Int>(), alarm().looping)
    }

    @Test fun commandThatCannotBeSentShowsToast() {
        send(normal)
        // Without idling, waits until the main looper has a posted task queued, then stops the
        // broker before that task runs, so the app's command publish fails and its failure
        // listener shows the toast.
        until(idle = false) { !shadowOf(Looper.getMainLooper()).isIdle }
        stopBroker()
        until { ShadowToast.showedToast("发送失败，请检查网络连接") }
    }
}
