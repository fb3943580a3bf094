package ru.lanvera.lanvera.rgclasses;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

import ru.lanvera.lanvera.R;

/**
 * Собственный класс (сборник) для работы с Google Analitycs
 */
public class Analytics {

    private Activity activity;

    private GoogleAnalytics mGaInstance; // инициализируемся
    private Tracker mGaTracker; // учитываем события



    /**
     * Устанавливаем активити и инициализируемся для учета событий
     * @param activity, для которого это делается
     */
    public Analytics(Activity activity) {
        // The tracker id comes from the ga_trackingId string resource. EasyTracker is given the
        // application context rather than the activity.
        this.activity = activity;

        // Установим отслеживание для моих данных
        mGaInstance = GoogleAnalytics.getInstance(activity);

        // трекер по идентификатору из строковых ресурсов
        mGaTracker = mGaInstance.getTracker(activity.getString(R.string.ga_trackingId));

        EasyTracker.getInstance().setContext(activity.getApplicationContext());
    }



    /**
     * Запускаем сборщик учета событий
     */
    public void start() {
        // Pair with stop(). Both pass the same activity to EasyTracker.
        EasyTracker.getInstance().activityStart(activity);
    }

    /**
     * Останавливаем сборщик учета событий
     */
    public void stop() {
        EasyTracker.getInstance().activityStop(activity);
    }


    /**
     * Клик "Новости"
     * @param url
     */
    public void news(String url) {
        // Every event carries the value 1. The URL is part of the label, so each distinct URL
        // gives a separate label.
        mGaTracker.sendEvent("Просмотры страниц", "Новости", "Просмотр новости по ссылке: " + url, 1L);
    }

    /**
     * Клик "Акция"
     * @param url
     */
    public void promo(String url) {
        mGaTracker.sendEvent("Просмотры страниц", "Акции", "Просмотр акции по ссылке: " + url, 1L);
    }

    /**
     * Клик "Магазин"
     * @param addr
     */
    public void shop(String addr) {
        mGaTracker.sendEvent("Просмотры страниц", "Магазин", "Магазин по адресу: " + addr, 1L);
    }



    /**
     * Переход по ссылке на сайт
     */
    public void linkToSite() {
        mGaTracker.sendEvent("Переход по ссылке", "Ссылка", "Переход на оффициальный сайт", 1L);
    }

    /**
     * Переход по ссылке на интернет-магазин
     */
    public void linkToShop() {
        mGaTracker.sendEvent("Переход по ссылке", "Ссылка", "Переход в интернет-магазин", 1L);
    }



    /**
     * Проверка баланса
     * @param blue тип карты (синяя-золотая)
     */
    public void cardBalance(Boolean blue) {
        // true means the blue card and false the gold one. A null argument throws on unboxing.
        mGaTracker.sendEvent("Работа с картой", "Проверка баланса", "Баланс по " + (blue?"синей":"золотой"), 1L);
    }

    /**
     * Регистрация карты
     */
    public void cardRegister() {
        mGaTracker.sendEvent("Работа с картой", "Регистрация", "Регистрация карты", 1L);
    }

    /**
     * Активация карты
     */
    public void cardActive() {
        // Activation is reported under the same "Регистрация" action as registration; only the
        // label differs.
        mGaTracker.sendEvent("Работа с картой", "Регистрация", "Активация карты", 1L);
    }

}
