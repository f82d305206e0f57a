package net.obretro.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;

public abstract class ApiCallback extends ResultReceiver
{

    static final int RESULT_OK = 0;
    static final int RESULT_ERROR = 1;

    protected boolean mAttached;

    public ApiCallback(Handler handler, boolean attached)
    {
        super(handler);
        mAttached = attached;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData)
    {
        // While detached, results are dropped without calling onReceive or onError.
        if (mAttached)
        {
            DataType type = DataType.fromAction(resultData.getString("net.obretro.extra.DATA_TYPE"));
            Bundle nonRequestBundle = resultData.getBundle("net.obretro.extra.NON_REQUEST");
            // Assumes the result always carries a non-request bundle; the status code is copied
            // into it so callbacks can check it with Api.hasStatusCode.
            nonRequestBundle.putInt("net.obretro.extra.STATUS_CODE", resultData.getInt("net.obretro.extra.STATUS_CODE"));
            // Any result code other than RESULT_OK is reported through onError.
            if (resultCode == RESULT_OK)
            {
                onReceive(type, resultData.getParcelable("net.obretro.extra.RESULT"), nonRequestBundle);
            }
            else
            {
                onError(type, resultData.getInt("net.obretro.extra.ERROR_CODE"), resultData.getString("net.obretro.extra.ERROR_MESSAGE"), nonRequestBundle);
            }
        }
    }

    /**
     * Вызывается при успешном ответе сервера
     *
     * @param type      Тип ответа сервера.
     * @param data      Собственно ответ сервера парсинг которого наследуется в классах типа {@link DataType}
     * @param nonRequestBundle Дополнительные данные, которые нужно доставить с ответом. Так как получены с запросом, но сами в нем не используются
     */
    public abstract void onReceive(DataType type, Parcelable data, Bundle nonRequestBundle);

    /**
     * Вызывается при ошибке ответа сервера. Ошибкой считается не только отстутствие интернета, но и техническая ошибка на стороне сервера или плохие данные в запросе.
     * @param type типо ответа сервера
     * @param code код ошибки
     * @param description  описание ошибки
     * @param nonRequestBundle дополнительные данные, которые нужно доставить с ответом. Так как получены с запросом, но сами в нем не используются
     */
    public abstract void onError(DataType type, int code, CharSequence description, Bundle nonRequestBundle);

    /**
     * Прикрепление callback к новой активити
     */
    public void attach()
    {
        mAttached = true;
    }

    /**
     * Отделение callback от активити.
     */
    public void detach()
    {
        mAttached = false;
    }

    /**
     * Показать загрузку
     */
    public void showLoading()
    {
    }

    /**
     * Показать или скрыть возможность повтора
     */
    public void shouldShowRetry(boolean show)
    {
    }
}
