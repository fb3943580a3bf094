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
     * @param content
     * @param options параметры результата
     */
    public void FireDetailEv(String content, HashMap<String, Object> options) {
        if (listener != null) listener.OutDetail(content, options);
    }

    /**
     * Событие получения результатов работы с картой
     * @param content
     * @param type
     * @param options параметры результата
     */
    public void FireCardEv(String content, String type, HashMap<String, Object> options) {
        if (listener != null) listener.OutCard(content, type, options);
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
        void OutDetail(String content, HashMap<String, Object> options);
        void OutCard(String content, String type, HashMap<String, Object> options);
        void OutConnErr(String from);
        void OutConnDetailErr(HashMap<String, Object> result);
    }
}
