/*
 * Holds constant action-name strings, one for creating a new document and two grouped under
 * payment models.
 */
package bgz.page.views

/**
 * Final-класс с константами моделей
 */
final class ViewUtil {

    //Создание заявки
    public static final String ACTION_NEW_DOCUMENT = "new_document"

    //Модели для счетов
    public static final String ACTION_PAYMENT = "payment"

    public static final String ACTION_TOPAY = "topay"

}
