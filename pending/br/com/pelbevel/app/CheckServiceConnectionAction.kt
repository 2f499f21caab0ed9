package br.com.pelbevel.app

/**
 * No-argument callback that makes the view model check the service connection.
 */
private class CheckServiceConnectionAction(
    private val vm: ConsistenciaViewModel,
) : () -> Unit {
    override fun invoke() {
        vm.checkServiceConnection()
    }
}
