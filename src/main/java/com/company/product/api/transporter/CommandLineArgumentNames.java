package com.company.product.api.transporter;

/**
 * Names of the command line arguments of the service ({@code CommonUtils.readIntegerCommandLineArgument}).
 */
public final class CommandLineArgumentNames {

    private CommandLineArgumentNames() {
    }

    public enum ARGUMENT_NAME {
        JOB_HANDLER_MAX_THREAD_NUMBER,
        SERVICE_HANDLER_MAX_THREAD_NUMBER
    }
}
