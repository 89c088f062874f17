package com.almefen.to.text.loginAndVip

import android.app.Activity
import android.view.View
import com.almefen.to.text.DeviceAudio
import android.widget.EditText
import com.almefen.to.text.texts
import accountserver.AccountServer
import com.almefen.to.text.Screens
import com.almefen.to.text.loginAndVip.model.ApiModel
import com.almefen.to.text.loginAndVip.model.User
import com.almefen.to.text.user.UserManager
import com.almefen.to.text.util.PasswordEncoder
import com.google.gson.Gson
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowDialog

/** Test helpers for the account screens: the stand-in server on the app's port, waiting, tip texts. */
class AccountServerRule : ExternalResource() {
    private lateinit var server: AccountServer
    override fun before() {
        server = AccountServer.start(18080)
        UserManager.getInstance().clearUser()
    }
    override fun after() = stop()
    fun stop() = server.stop()
}

/** Idles the main looper until [cond] gives a non-null, non-false value (network answers come from a worker). */
fun <T> until(cond: () -> T?): T {
    repeat(300) {
        Screens.idle()
        val v = cond()
        if (v != null && v != false) return v
        Thread.sleep(10)
    }
    fail("condition not reached")
    throw AssertionError()
}

/** Texts of the latest dialog (QMUI tips and message dialogs). */
fun dialogTexts(): List<String> = texts(ShadowDialog.getLatestDialog())

fun clickDialog(text: String) = DeviceAudio.click(ShadowDialog.getLatestDialog().window!!.decorView, text)

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** Posts a form to the stand-in server as the app would and returns the answer. */
fun api(path: String, vararg fields: Pair<String, String>): ApiModel {
    val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
    val request = Request.Builder().url("http://127.0.0.1:18080/api/$path").post(form).build()
    return OkHttpClient().newCall(request).execute().use { Gson().fromJson(it.body!!.string(), ApiModel::class.java) }
}

/** An account registered on the server (password "secret1"), saved as the app's logged-in user. */
fun loggedIn(name: String = "tester1"): User {
    val pwd = PasswordEncoder.encode("secret1")
    val user = api("doRegister", "username" to name, "pwd" to pwd, "loginType" to "1").obj
    user.password = pwd
    UserManager.getInstance().saveUser(user)
    return user
}
