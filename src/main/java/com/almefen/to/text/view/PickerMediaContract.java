/*
 * Links the Activity Result API to PickerMediaActivity. createIntent packs the parameter and the
 * preselected items into an Intent, and parseResult turns the returned Intent into a
 * PickerMediaResult. The request code waits in a field between the two calls, so the same contract
 * instance must handle the launch and the result.
 */
package com.almefen.to.text.view;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.almefen.to.text.activity.PickerMediaActivity;
import com.almefen.to.text.entity.MediaModel;
import com.almefen.to.text.entity.PickerMediaParameter;
import com.almefen.to.text.entity.PickerMediaResult;

import java.util.ArrayList;

//选择媒体的回调约定
public class PickerMediaContract extends ActivityResultContract<PickerMediaParameter, PickerMediaResult> {
    private int requestCode = PickerMediaParameter.DEFAULT_REQUEST_CODE;

    @Override
    public Intent createIntent(Context context, PickerMediaParameter param) {
        //跳转到目标界面
        Intent intent = new Intent(context, PickerMediaActivity.class);
        if (param != null) {
            requestCode = param.getRequestCode();//requestCode标识
            intent.putExtra(PickerMediaParameter.PICKER_MEDIA, param);
            // Sent as a separate extra because the parameter's parcel form leaves the selection
            // out.
            intent.putExtra(PickerMediaParameter.PICKER_MEDIA_DATA, param.getPickerData());
        }
        return intent;
    }

    @Override
    public PickerMediaResult parseResult(int resultCode, Intent intent) {
        //处理返回的结果结果
        PickerMediaResult result = new PickerMediaResult(requestCode);
        // For a cancel or an empty pick, data is skipped and the result stays empty with isPicker
        // false.
        if (resultCode == PickerMediaParameter.RESULT_OK && intent != null) {
            ArrayList<MediaModel> pickerData = intent.getParcelableArrayListExtra(PickerMediaParameter.PICKER_MEDIA);
            if (pickerData != null && pickerData.size() > 0) {
                result.addData(pickerData);
            }
        }
        return result;
    }
}
