/*
 * Builds the whole Compose UI around one BarkViewModel. BarkApp shows the sign-in form until the
 * model reports a session, then a four-tab scaffold. Each screen reads vm.data directly, so every
 * new copy the model publishes recomposes what is visible. User actions call model methods that
 * update that state asynchronously. BarkTheme supplies a light color scheme built from this file's
 * ink, paper and accent colors. Form text lives in remember state local to each screen.
 */
package ren.weichao.bark.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CellTower
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Only hosts the Compose tree. State lives in the view model, which viewModel() scopes to this
 * activity so it survives configuration changes.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled before setContent, so BarkApp lays out edge to edge from the first frame.
        enableEdgeToEdge()
        setContent { BarkTheme { BarkApp() } }
    }
}

/**
 * Main text color; screens dim it with alpha copies instead of defining extra greys.
 */
private val Ink = Color(0xFF1A1F26)
private val Paper = Color(0xFFF5F2E8)
/**
 * Internal rather than private, so other files in the module can use it.
 */
internal val Accent = Color(0xFF2C6E60)
private val White = Color.White

/**
 * Sets only five color roles and leaves the rest to lightColorScheme defaults. The filling Surface
 * paints Paper behind every screen, so screens need no background of their own.
 */
@Composable
fun BarkTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Accent,
            background = Paper,
            onBackground = Ink,
            surface = White,
            onSurface = Ink,
        ),
        typography = Typography(),
    ) {
        Surface(Modifier.fillMaxSize(), color = Paper) { content() }
    }
}

/**
 * Switches on authenticated alone. When a branch leaves composition, its remembered state is
 * dropped, so the form fields are empty again after signing out.
 */
@Composable
fun BarkApp(vm: BarkViewModel = viewModel()) {
    if (!vm.authenticated) LoginScreen(vm) else MainScreen(vm)
}

@Composable
private fun LoginScreen(vm: BarkViewModel) {
    // Toggling register keeps the typed email and password, because they are held in separate
    // state.
    var register by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(44.dp))
        Text(
            "Bark",
            fontSize = 46.sp,
            fontWeight = FontWeight.Bold,
            color = Ink,
        )
        Text(
            if (register) "注册你的推送中枢" else "把重要消息，稳稳送到手里",
            color = Ink.copy(alpha = 0.7f),
            fontSize = 18.sp,
        )
        Card(
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(White.copy(alpha = 0.8f)),
        ) {
            Column(
                Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    email,
                    { email = it },
                    label = { Text("邮箱") },
                    singleLine = true,
                )
                OutlinedTextField(
                    password,
                    { password = it },
                    label = { Text("密码") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                // The invite field exists only in register mode; its text is kept while hidden.
                if (register) {
                    OutlinedTextField(
                        invite,
                        { invite = it },
                        label = { Text("邀请码") },
                        singleLine = true,
                    )
                }
                // Enabled only with non-blank email and password, plus a non-blank invite in
                // register mode. Values are sent exactly as typed, untrimmed.
                Button(
                    { vm.login(email, password, invite, register) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = email.isNotBlank() &&
                        password.isNotBlank() &&
                        (!register || invite.isNotBlank()),
                ) { Text(if (register) "注册" else "登录") }
                TextButton(
                    { register = !register },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Text(if (register) "已有账号" else "注册新账号")
                }
            }
        }
        Text(
            "Bark 中枢只存你主动接入的账号和设备信息。\n不会读取手机通知，也不会跟踪你的活动。",
            color = Ink.copy(alpha = 0.55f),
            fontSize = 13.sp,
        )
        // runAuth sets this on failure and clears it when the next attempt starts.
        vm.data.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
    }
}

@Composable
private fun MainScreen(vm: BarkViewModel) {
    // Screens are swapped by the when below, so each tab's remembered scroll position and form
    // fields reset when the user leaves it.
    var tab by remember { mutableIntStateOf(0) }
    Scaffold(
        bottomBar = {
            NavigationBar {
                // A pair's list index is the tab number the when below matches, so reordering one
                // requires reordering the other.
                listOf("总览" to "◌", "日历" to "▦", "历史" to "≋", "更多" to "⋯").forEachIndexed { i, t ->
                    NavigationBarItem(
                        tab == i,
                        { tab = i },
                        label = { Text(t.first) },
                        icon = { Text(t.second) },
                    )
                }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad), Alignment.TopStart) {
            // Index 3, or any higher value, falls through to MoreScreen.
            when (tab) {
                0 -> OverviewScreen(vm)
                1 -> CalendarScreen(vm)
                2 -> HistoryScreen(vm)
                else -> MoreScreen(vm)
            }
        }
    }
}

@Composable
private fun OverviewScreen(vm: BarkViewModel) {
    // Read in composition, so a new copy from the model recomposes this screen.
    val data = vm.data
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("今天的中枢", fontSize = 30.sp, fontWeight = FontWeight.Bold)
                Text(data.email ?: "已登录", color = Ink.copy(alpha = 0.55f))
            }
            Icon(
                Icons.Default.CellTower,
                null,
                Modifier.size(34.dp),
                tint = Accent,
            )
        }
        // Shown only after a refresh found a today object. The fixed 190dp height is needed
        // because a lazy grid cannot measure inside a vertically scrolling Column without a
        // bounded height.
        data.stats?.let {
            LazyVerticalGrid(
                GridCells.Fixed(2),
                Modifier.height(190.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each result is invoked with the grid's item scope as receiver, and all four
                // cells get the same Stats.
                item { OverviewTotalItem(it)(this) }
                item { OverviewOkItem(it)(this) }
                item { OverviewPartialItem(it)(this) }
                item { OverviewFailedItem(it)(this) }
            }
        }
        CardSection("最近消息") {
            // At most 8 messages, in the order the server returned them; the history tab shows
            // them all.
            data.messages.take(8).forEach { MessageRow(it) }
        }
        data.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
    }
}

/**
 * tint colors only the number; the title stays dimmed ink.
 */
@Composable
internal fun StatCard(title: String, value: Int, tint: Color) {
    Card(shape = RoundedCornerShape(18.dp)) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(value.toString(), fontSize = 31.sp, fontWeight = FontWeight.Bold, color = tint)
            Text(title, color = Ink.copy(alpha = 0.55f), fontSize = 13.sp)
        }
    }
}

/**
 * content runs inside the card's Column, so its children are spaced 13dp apart below the bold
 * title.
 */
@Composable
private fun CardSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(shape = RoundedCornerShape(20.dp)) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * Shared by the overview's short list and the full history list.
 */
@Composable
fun MessageRow(m: Message) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Box(
            Modifier
                .padding(top = 7.dp)
                .size(9.dp)
                .background(
                    when {
                        // Any other status, including an empty one, gets the accent dot.
                        m.status == "failed" -> Color.Red
                        m.status == "partial" -> Color(0xFFC27D26)
                        else -> Accent
                    },
                    RoundedCornerShape(50),
                ),
        )
        Column(Modifier.padding(start = 12.dp)) {
            // A blank title falls back to the source name, which also appears in the last line.
            Text(m.title.ifBlank { m.source }, fontWeight = FontWeight.SemiBold)
            Text(
                m.preview,
                color = Ink.copy(alpha = 0.58f),
                maxLines = 2,
                fontSize = 13.sp,
            )
            Text(m.source, color = Ink.copy(alpha = 0.42f), fontSize = 11.sp)
        }
    }
}

@Composable
private fun CalendarScreen(vm: BarkViewModel) {
    // Held in state and replaced on change so the month switch recomposes
    var calendar by remember { mutableStateOf(Calendar.getInstance()) }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Calendar.add rolls the year, so stepping back from January shows December of the
            // previous year.
            IconButton({ calendar = (calendar.clone() as Calendar).apply { add(Calendar.MONTH, -1) } }) { Text("<") }
            Text(
                SimpleDateFormat("yyyy 年 M 月", Locale.CHINA).format(calendar.time),
                Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            IconButton({ calendar = (calendar.clone() as Calendar).apply { add(Calendar.MONTH, 1) } }) { Text(">") }
        }
        CardSection("本月提醒") {
            // Calendar.MONTH counts from 0, so adding 1 matches the reminders' 1 to 12. Reminders
            // match on month alone, whatever year is displayed.
            val month = calendar.get(Calendar.MONTH) + 1
            vm.data.reminders.filter { it.month == month }.forEach {
                Text("${it.month} 月 ${it.day} 日 · ${it.name}", fontWeight = FontWeight.SemiBold)
            }
            // Shown when the filter above matched no reminders for the displayed month.
            if (vm.data.reminders.none { it.month == month }) {
                Text("这个月还没有提醒", color = Ink.copy(alpha = 0.55f))
            }
        }
        CardSection("提醒列表") {
            // Takes the first 8 reminders, whatever month is selected above.
            vm.data.reminders.take(8).forEach {
                Text("${it.name} · 每年 ${it.month}/${it.day} · 提前 ${it.advance} 天")
            }
        }
    }
}

@Composable
private fun HistoryScreen(vm: BarkViewModel) {
    // Unlike the other tabs, this is a lazy list, so long histories compose only the visible rows
    // and need no verticalScroll.
    LazyColumn(
        Modifier.fillMaxSize().padding(horizontal = 20.dp),
        contentPadding = PaddingValues(vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) { items(vm.data.messages) { MessageRow(it) } }
}

@Composable
private fun MoreScreen(vm: BarkViewModel) {
    // add shows the new-device fields. name and url are not cleared after saving, so reopening the
    // fields shows the last values.
    var add by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("更多", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        CardSection("接收渠道") {
            vm.data.devices.forEach {
                Text(it.name, fontWeight = FontWeight.SemiBold)
                Text(
                    "${it.kind.uppercase()} · ${it.masked}",
                    color = Ink.copy(alpha = 0.55f),
                    fontSize = 13.sp,
                )
            }
            // Toggles the fields open and closed without clearing their text.
            Button({ add = !add }) { Text("+") }
            if (add) {
                OutlinedTextField(name, { name = it }, label = { Text("名称") }, singleLine = true)
                OutlinedTextField(url, { url = it }, label = { Text("地址") }, singleLine = true)
                Button(
                    {
                        // addDevice returns at once, so the fields close before the request
                        // finishes. A failure only reaches vm.data.error, which the overview tab
                        // displays.
                        vm.addDevice(name, url)
                        add = false
                    },
                    enabled = name.isNotBlank() && url.isNotBlank(),
                ) { Text("保存") }
            }
        }
        CardSection("账号") {
            // Empty when the session gave no email.
            Text(vm.data.email ?: "")
            // logout sets authenticated to false, so BarkApp replaces this screen with the sign-in
            // form.
            Button(
                { vm.logout() },
                colors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error),
            ) { Text("退出登录") }
        }
    }
}
