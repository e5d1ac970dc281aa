package ru.dalsatro.oporalocal;

/**
 * Bank names, command names and the status codes shared by all drivers.
 */
public class SbpConst {
    /**
     * Список банков
     */
    public enum Bank {
        unknown("unknown"),
        sber("sber"),
        raiffeisen("raiffeisen"),
        mkb("mkb"),
        rshb("rshb");

        final String value;

        /**
         * The value is what toString returns, and init compares it with driverName and getPrefix
         * prints it.
         */
        Bank(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Command names are compared in doWork without regard to case. A command missing from doWork's
     * chain gets unknown_command.
     */
    public static final String CMD_INIT = "init";
    //Команды для реализации в драйверах банков
    public static final String CMD_CREATE_QR = "create_qr";
    public static final String CMD_REGISTER_VAR_QR = "register_var_qr";
    public static final String CMD_CANCEL_QR = "cancel_qr";
    public static final String CMD_CREATE_VAR_QR_ORDER = "create_var_qr_order";
    public static final String CMD_LINK_VAR_QR = "link_var_qr";
    public static final String CMD_QR_STATUS = "qr_status";
    public static final String CMD_GET_REFUND_ID = "get_refund_id";
    public static final String CMD_REFUND = "refund";
    public static final String CMD_REFUND_STATUS = "refund_status";
    public static final String CMD_ORDER_REGISTRY = "order_registry";
    /**
     * Command for a trial payment. By default it is answered as unsupported.
     */
    public static final String CMD_TEST_PAY = "test_pay"; //тестовая оплата

    /**
     * Статус QR-кода внутренний набор кодов(QrStatus, REFUND STATUS)
     * CREATED Ожидается подтверждение оплаты от банка
     * INACTIVE Необходимо активировать для дальнейшей оплаты
     * IN_PROGRESS QR-код в процессе обработки банком
     * PAID QR-код успешно оплачен
     * REFUNDED QR-код возвращен
     * DECLINED QR-код отклонен
     * CANCELLED QR-код отменен/отозван
     * EXPIRED у QR-код истек срок оплаты
     * ERROR Ошибка
     */
    public enum QrStatus {
        CREATED("CREATED", "Ожидается подтверждение оплаты от банка"),
        INACTIVE("INACTIVE", "Необходимо активировать для дальнейшей оплаты"),
        IN_PROGRESS("IN_PROGRESS", "QR-код в процессе обработки банком"),
        PAID("PAID", "QR-код успешно оплачен"),
        REFUNDED("REFUNDED", "QR-код возвращен"),
        DECLINED("DECLINED", "QR-код отклонен"),
        CANCELLED("CANCELLED", "QR-код отменен/отозван"),
        EXPIRED("EXPIRED", "у QR-код истек срок оплаты"),
        ERROR("ERROR", "Ошибка"),
        ;

        public final String value;
        public final String description;

        QrStatus(String value, String description) {
            this.value = value;
            this.description = description;
        }

        @Override
        public String toString() {
            // Prints the code and the text, for example "PAID QR-код успешно оплачен". Replies use
            // the value and description fields, not this method.
            return value + " " + description;
        }
    }
}
