/*
 * Checks the messaging service in Robolectric. Creating the service registers a blue channel and a
 * green channel. Each incoming message posts one notification on the channel its colour names,
 * tinted with that colour, that opens MainActivity with the colour as an extra. cancelNotification
 * removes the notification, and a message with no colour still posts one.
 */
package edu.garvenex.shoppath.auxiliares

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Color
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import edu.garvenex.shoppath.AppTest
import edu.garvenex.shoppath.views.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 17: a pushed message becomes a notification on its colour's channel. */
class NotificationTest : AppTest() {

    /** A message as it arrives: its notification part under gcm.notification.*, the colour in its data. */
    private fun message(title: String, body: String, color: String?) = RemoteMessage(Bundle().apply {
        putString("gcm.n.e", "1")
        putString("gcm.notification.title", title)
        putString("gcm.notification.body", body)
        if (color != null) putString("color", color)
    })

    @Test
    fun aMessagePostsANotificationOnItsColoursChannelThatOpensTheMainScreenAndIsCancelled() {
        // messageReceived is static, so it is cleared before the cancel call that must do nothing.
        MyFirebaseMessagingService.messageReceived = false
        MyFirebaseMessagingService.cancelNotification()   // nothing received yet: nothing to cancel
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val manager = service.getSystemService(NotificationManager::class.java)
        assertEquals("Blue notification", manager.getNotificationChannel("blue_notification").name)
        assertEquals(Color.GREEN, manager.getNotificationChannel("green_notification").lightColor)

        // Each triple is a colour, its channel id and its ARGB value; for example, blue expects
        // blue_notification and Color.BLUE.
        for ((color, channel, argb) in listOf(Triple("blue", "blue_notification", Color.BLUE), Triple("green", "green_notification", Color.GREEN))) {
            service.onMessageReceived(message("Lista compartida", "Ana comparte Semana contigo ($color)", color))
            // single() fails if more than one notification is posted, so the second message's
            // notification must take the place of the first.
            val shown = shadowOf(manager).allNotifications.single()
            assertEquals(channel, shown.channelId)
            assertEquals(argb, shown.color)
            assertEquals("Lista compartida", shown.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("Ana comparte Semana contigo ($color)", shown.extras.getString(Notification.EXTRA_TEXT))
            // The content intent is read through its shadow to get the Intent it would send.
            val opens = shadowOf(shown.contentIntent)
            assertTrue(opens.isActivityIntent)
            assertEquals(MainActivity::class.java.name, opens.savedIntent.component!!.className)
            assertEquals(color, opens.savedIntent.getStringExtra("color"))
        }

        MyFirebaseMessagingService.cancelNotification()
        assertTrue(shadowOf(manager).allNotifications.isEmpty())

        // A message that carries no colour still shows.
        service.onMessageReceived(message("Aviso", "Sin color", null))
        assertEquals("Sin color", shadowOf(manager).allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
    }
}
