/*
 * Draws one row of a lazy list of trade results, taking the item at the given index from the list.
 * It lays out, left to right in weighted columns, the time, the symbol's display name with a real
 * or virtual tag, the entry and exit ticks, the stake and the result. Only the display name asks
 * the engine, and the row keeps no state of its own.
 */
package com.evteto.mobile.ui

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evteto.mobile.logic.TradeResult
import com.evteto.mobile.logic.TradingEngine

/**
 * String.format uses the device's default locale, so in a comma-decimal locale a stake of 2.5
 * shows as "2,50".
 */
@SuppressLint("DefaultLocale")
@Composable
fun LazyItemScope.OperationsItemContent(items: List<TradeResult>, index: Int, engine: TradingEngine) {
    // The caller must pass an index from 0 to items.size - 1, or this throws
    // IndexOutOfBoundsException.
    val item = items[index]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = item.hora,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 10.sp
        )
        // The weights total 6.1, so this stacked column takes 1.5/6.1, about 25% of the row width.
        Column(
            modifier = Modifier.weight(1.5f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The engine maps the raw symbol to the name shown here.
            Text(
                text = engine.getDisplayName(item.simbolo),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = if (item.isVirtual) "VIRTUAL" else "REAL",
                color = if (item.isVirtual) Color(0xFF2196F3) else Color(0xFFFFC107),
                fontSize = 8.sp
            )
        }
        Text(
            text = item.tickEntrada,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 10.sp
        )
        Text(
            text = item.tickSaida,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 10.sp
        )
        // The value is rounded to two decimals, so 3.456 shows as "3.46".
        Text(
            text = String.format("%.2f", item.stake),
            modifier = Modifier.weight(0.8f),
            color = Color.White,
            fontSize = 10.sp
        )
        // The colour follows isWin, not the sign of resultado.
        Text(
            text = String.format("%.2f", item.resultado),
            modifier = Modifier.weight(0.8f),
            color = if (item.isWin) Color.Green else Color.Red,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
