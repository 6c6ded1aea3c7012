package selsano.view.util

/**
 * The contracts that the backend serves, by the type it knows them under.
 */
enum class ContractType(val type: String) {
    /**
     * The type is the last segment of the request path, e.g. contracts/etk.
     */
    ETKText("etk")
}
