// Stand-in for info.mqtt.android.service, which no registry here serves: the acknowledgement modes the app names.
package info.mqtt.android.service

enum class Ack { AUTO_ACK }
