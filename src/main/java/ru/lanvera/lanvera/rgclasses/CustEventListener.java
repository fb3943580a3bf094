package ru.lanvera.lanvera.rgclasses;

import java.util.HashMap;

/**
 * Класс собственный для обработки событий и их результатов
 */
public class CustEventListener {
    /**
     * Only one listener is kept. addListener replaces any earlier one.
     */
    private Listener listener;

    public void addListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Событие завершения обработки ссылки для получения списков данных
     * @param type тип обрабатываемой ссылки
     * @param result результат обработки ссылки
     * @param getNew обрабатываются новые страницы списка или обновление текущих
     * @param showMsg показывать ли пользователю сообщение
     */
    public void FireListEv(String type, String result, Boolean getNew, Boolean showMsg) {
        // Every Fire method does nothing while no listener is set.
        if (listener != null) listener.OutList(type, result, getNew, showMsg);
    }

    /**
     * Событие получения результатов для страницы детальной информации
     * @param type
     * @param result параметры результата
     */
    public void FireDetailEv(String type, HashMap<String, Object> result) {
        if (listener != null) listener.OutDetail(type, result);
    }

    /**
     * Событие получения результатов работы с картой
     * @param type
     * @param cardNumb
     * @param result параметры результата
     */
    public void FireCardEv(String type, String cardNumb, HashMap<String, Object> result) {
        if (listener != null) listener.OutCard(type, cardNumb, result);
    }


    /**
     * Событие ошибки соединения при загрузке списка
     * @param from список, из которого произошел вызов события
     */
    public void FireConnEv(String from) {
        if (listener != null) listener.OutConnErr(from);
    }

    /**
     * Событие ошибки соединения при загрузке детальной информации
     * @param result параметры ошибки
     */
    public void FireConnDetailEv(HashMap<String, Object> result) {
        if (listener != null) listener.OutConnDetailErr(result);
    }

    /**
     * Получатель событий
     */
    public interface Listener {
        void OutList(String type, String result, Boolean getNew, Boolean showMsg);
        void OutDetail(String type, HashMap<String, Object> result);
        /**
         * FireCardEv passes the card number as the second argument and the result map as the
         * third.
         */
        void OutCard(String type, String result, HashMap<String, Object> cardNumb);
        void OutConnErr(String from);
        void OutConnDetailErr(HashMap<String, Object> result);
    }
}
