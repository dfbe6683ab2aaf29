package com.demo.animeplayer.ui.agreement

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

private const val AGREEMENT_TEXT =
    "欢迎使用本应用。本应用仅聚合展示第三方站点公开的番剧目录与播放地址，" +
        "不存储、不上传任何影音内容，相关版权归原权利人所有。\n\n" +
        "观看记录、番源设置等数据只保存在本机，不会上传到任何服务器。\n\n" +
        "请在遵守当地法律法规的前提下使用；点击「同意」即表示你已阅读并接受以上条款。"

/** 首次启动的用户协议弹窗：不可点外部或返回键关闭，只能点「同意」。 */
@Composable
fun UserAgreementDialog(onAgree: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("用户协议") },
        text = {
            Text(AGREEMENT_TEXT, modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()))
        },
        confirmButton = { TextButton(onClick = onAgree) { Text("同意") } },
    )
}
