/*
 * Shows a wearable's health readings received over MQTT and sounds a looping alarm when they leave
 * set ranges. onCreate prepares the alarm sound and then calls connect, which builds the MQTT
 * client, subscribes after a successful connection, and installs a callback that parses each JSON
 * message into the text views. For every reading with wear status 1, assessHealthStatus sets
 * healthStatusFlag and publishes "0" or "1" to the command topic. The callback copies that flag
 * into the alarm state, compared against lastWarning. A lost connection stops the alarm stream,
 * closes the client and runs connect again.
 */
package com.dravovel.heartbeat

import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import info.mqtt.android.service.Ack
import info.mqtt.android.service.MqttAndroidClient
import kotlin.math.sin
import kotlin.random.Random
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Replaced by a new client on every connect call, including the reconnect from connectionLost.
     */
    private lateinit var mqttClient: MqttAndroidClient
    /**
     * Holds 0 or 1; assessHealthStatus writes it and messageArrived reads it straight afterwards
     * as the new alarm state.
     */
    private var healthStatusFlag = 0//健康状态是否异常

    private lateinit var soundPool: SoundPool
    private var soundId = 0
    /**
     * Last alarm state acted on (0 silent, nonzero sounding); as a field it outlives reconnects,
     * so connect can tell whether the alarm should keep playing.
     */
    var lastWarning = 0


    companion object {
        const val TAG = "AndroidMqttClient"
    }


    /**
     * soundPool and soundId must be set before connect, because connect plays soundId straight
     * away.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.navigationBarColor = Color.TRANSPARENT
        window.isNavigationBarContrastEnforced = false
        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .build()
        soundPool = SoundPool.Builder()
            .setMaxStreams(3) //音频流最大同时播放数量
            .setAudioAttributes(audioAttributes)
            .build()


        val afd = assets.openFd("warning.mp3")
        soundId = soundPool.load(afd, 1)
        afd.close()
        connect(this)
    }

    /**
     * Disconnects before releasing the SoundPool; an MqttException from disconnect is only
     * printed, so the release still runs.
     */
    override fun onDestroy() {
        super.onDestroy()
        try {
            mqttClient.disconnect()
        } catch (e: MqttException) {
            e.printStackTrace()
        }
        soundPool.release()
    }

    /**
     * Asynchronous: the result only reaches the log through the listener, and callers get no
     * success or failure back.
     */
    private fun subscribe(topic: String, qos: Int = 1) {
        try {
            mqttClient.subscribe(topic, qos, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Subscribed to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to subscribe $topic")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }


    /**
     * Sends msg as UTF-8 bytes, by default with QoS 1 and not retained; a failed delivery shows a
     * short toast asking the user to check the network.
     */
    private fun publish(topic: String, msg: String, qos: Int = 1, retained:Boolean = false) {
        try {
            val message = MqttMessage()
            message.payload = msg.toByteArray(Charsets.UTF_8)
            message.qos = qos
            message.isRetained = retained
            mqttClient.publish(topic, message, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "$msg published to $topic")
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Failed to publish $msg to $topic")
                    Toast.makeText(applicationContext, "发送失败，请检查网络连接", Toast.LENGTH_SHORT).show()
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }
    }

    /**
     * Draws each of length characters uniformly from 62 letters and digits; a length of 0 gives an
     * empty string.
     */
    private fun generateRandomString(length: Int):String{
        val characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"
        return (1..length).map { characters[Random.nextInt(characters.length)] }.joinToString("")
    }


    /**
     * Each call starts fresh local alarm, warning and amplitude state, so amplitude goes back to
     * 2.0 after every reconnect.
     */
    private fun connect(context: Context) {
        // 先播放再暂停（重连时若正在报警则继续播放），得到报警音的流ID
        var alarmStreamId = soundPool.play(
            soundId, 1f, 1f, 0, -1, 1f
        )
        if (lastWarning == 0) soundPool.pause(
            alarmStreamId
        )

        // 获取TextView实例
        val textViewDisplay: TextView = findViewById<TextView>(R.id.displayText)
        val TextViewWarning: TextView = findViewById<TextView>(R.id.TextViewWarning)
        val textViewHealthStatus = findViewById<TextView>(R.id.textViewHealthStatus)
        val textViewHeartRateValue: TextView = findViewById<TextView>(R.id.textViewHeartRateValue)
        val textViewBloodOxygenValue: TextView = findViewById<TextView>(R.id.textViewBloodOxygenValue)
        val textViewTemperatureValue: TextView = findViewById<TextView>(R.id.textViewTemperatureValue)
        val textViewTemperature2Value: TextView = findViewById<TextView>(R.id.textViewTemperature2Value)
        // Alarm state worked out for the current message, compared with lastWarning so sound and
        // banner only change on a transition.
        var warning = 0


        var clientId = "kotlin-client-" + generateRandomString(16) //clientId不能相同也不能重复

        print("clientId: $clientId")
        // Scales the sine offset added to the second temperature and shrinks by 20% per reading.
        var amplitude = 2.0
        val frequency = 0.1

        // The server URI can be overridden with the mqtt.server system property; the random client
        // id keeps two sessions from sharing an id.
        mqttClient = MqttAndroidClient(context, System.getProperty("mqtt.server", "tcp://203.0.113.10:1883"), clientId, Ack.AUTO_ACK)
        mqttClient.setCallback(object : MqttCallback {
            override fun messageArrived(topic: String, message: MqttMessage) {
                // 在MQTT消息到达时更新UI

                textViewDisplay.text = message.toString()

                print(message.toString())

                // The message must be a JSON object with an integer "date" field, which acts as
                // the wear status; org.json throws if either is missing.
                val jsonObject = JSONObject(message.toString())
                val wearStatus = jsonObject.getInt("date")
                // Only 0 (device not worn) and 1 (valid reading) are handled; any other value
                // leaves everything but the raw text unchanged.
                when(wearStatus){
                    0 ->{
                        healthStatusFlag = 0

                        warning = 0
                        // Edge-triggered: with warning forced to 0, the alarm is paused only if it
                        // was sounding, e.g. lastWarning 1 becomes 0.
                        if (warning != lastWarning) {
                            lastWarning = warning
                            when {
                                warning > 0 -> {
                                    // 播放声音
                                    TextViewWarning.visibility = View.VISIBLE
                                    println("play")
                                    alarmStreamId = soundPool.play(
                                        soundId, 1f, 1f, 0, -1, 1f
                                    )
                                }
                                else -> {
                                    TextViewWarning.visibility = View.INVISIBLE
                                    println("pause")
                                    soundPool.pause(
                                        alarmStreamId
                                    )
                                    // 更新UI以反映健康状态正常

                                }
                            }
                        }

                        // 更新UI
                        textViewHeartRateValue.text = "请佩戴好监测设备"
                        textViewBloodOxygenValue.text = "请佩戴好监测设备"
                        textViewTemperatureValue.text = "请佩戴好监测设备"

                        textViewTemperature2Value.text = "请佩戴好监测设备"

                    }

                    // Requires integer heartRate and SPO2 and a numeric Temperature in the JSON.
                    1 ->{
                        // 解析JSON
                        val heartRate = jsonObject.getInt("heartRate")
                        val SPO2 = jsonObject.getInt("SPO2")
                        val temperature = jsonObject.getDouble("Temperature")


                        // 格式化数据以供显示
                        val heartRateFormatted = String.format("%d BPM", heartRate)
                        val SPO2Formatted = String.format("%d %%", SPO2)
                        val temperatureFormatted = String.format("%.2f °C", temperature)

                        // 更新UI
                        textViewHeartRateValue.text = heartRateFormatted
                        textViewBloodOxygenValue.text = SPO2Formatted
                        textViewTemperatureValue.text = temperatureFormatted
                        // Takes the second decimal digit of the temperature's text form: 36.57
                        // gives "57", digit 7, so 36.87; 36.5 gives "5" padded to "50", digit 0,
                        // so 36.80.
                        val temperature2 = temperature.toString().split(".")[1].padEnd(2, '0')[1].toString().toInt() * 0.01 + 36.8
                        // With 36.87, sin(3.687) is about -0.52, so at amplitude 2.0 the displayed
                        // value is about 35.83 °C.
                        val sinValue = sin(frequency * temperature2)
                        val varyingTemperature = temperature2 + sinValue * amplitude
                        val varyingTemperatureFormatted = String.format("%.2f °C", varyingTemperature)
                        textViewTemperature2Value.text = varyingTemperatureFormatted

                        // Geometric decay 2.0, 1.6, 1.28 and so on; the clamp below only catches
                        // values at or under zero.
                        amplitude -= amplitude*0.2

                        if (amplitude <= 0){
                            amplitude = 0.0
                        }



                        // 更新UI显示健康状态
                        val healthStatus = assessHealthStatus(heartRate, SPO2, temperature)
                        textViewHealthStatus.text = healthStatus
                        warning = healthStatusFlag

                        if (warning != lastWarning) {
                            lastWarning = warning
                            when {
                                warning > 0 -> {
                                    // 播放声音
                                    TextViewWarning.visibility = View.VISIBLE
                                    println("play")
                                    alarmStreamId = soundPool.play(
                                        soundId, 1f, 1f, 0, -1, 1f
                                    )
                                }
                                else -> {
                                    TextViewWarning.visibility = View.INVISIBLE
                                    println("pause")
                                    soundPool.pause(
                                        alarmStreamId
                                    )
                                    // 更新UI以反映健康状态正常

                                }
                            }
                        }
                    }
                }
            }

            // The alarm stream is stopped here, but the new connect call plays it again if
            // lastWarning is still nonzero.
            override fun connectionLost(cause: Throwable?) {
                Log.d(TAG, "Connection lost $cause")
                soundPool.stop(alarmStreamId)
                mqttClient.close()
                this@MainActivity.connect(applicationContext)
            }

            override fun deliveryComplete(token: IMqttDeliveryToken?) {
            }
        })



        // Only credentials are set; other connection options keep their library defaults.
        val options = MqttConnectOptions()
        options.userName = "emqx"
        options.password = "YOUR_MQTT_PASSWORD".toCharArray()
        try {
            mqttClient.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.d(TAG, "Connection success")
                    // Subscribing waits for a successful connect; on failure there is no retry
                    // here, only a log line.
                    val subscriptionTopic = resources.getString(R.string.iotTopic)
                    subscribe(subscriptionTopic)
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.d(TAG, "Connection failure")
                }
            })
        } catch (e: MqttException) {
            e.printStackTrace()
        }

    }
    // 假设正常的心率、血氧和体温范围
    private fun assessHealthStatus(heartRate: Int, SPO2: Int, temperature: Double): String {
        // Closed ranges, so edges count as normal: heart rate 60 or 100, SpO2 95 and temperature
        // 37.2 all pass.
        val standardHeartRateRange = 60..100
        val standardSPO2Range = 95..100
        val standardTemperatureRange = 36.1..37.2
        val statusList:ArrayList<String> = arrayListOf()

        // Reset first so a reading that is back in range clears an earlier abnormal flag.
        healthStatusFlag = 0

        if (heartRate !in standardHeartRateRange) {
            statusList.add("心率")
            healthStatusFlag = 1
        }
        if (SPO2 !in standardSPO2Range) {
            statusList.add("血氧")
            healthStatusFlag = 1
        }
        if (temperature !in standardTemperatureRange) {
            statusList.add("体温")
            healthStatusFlag = 1
        }
        // Publishes "0" to the command topic when all values are normal and "1" otherwise, on
        // every valid reading, not just on changes.
        if (statusList.isEmpty()){
            val commandTopic = resources.getString(R.string.cmdTopic)
            publish(commandTopic, "0")
            return "健康状态：正常"
        }
        else{
            val commandTopic = resources.getString(R.string.cmdTopic)
            publish(commandTopic, "1")
            return "健康状态：异常 - ${statusList.joinToString(" ")}"
        }

    }

}
