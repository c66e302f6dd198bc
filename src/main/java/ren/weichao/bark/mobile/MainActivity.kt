package ren.weichao.bark.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Enabled before setContent, so AppRoot lays out edge to edge from the first frame.
        enableEdgeToEdge()
        setContent { BarkTheme { AppRoot() } }
    }
}
