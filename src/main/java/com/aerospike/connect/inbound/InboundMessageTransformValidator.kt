package com.aerospike.connect.inbound

import com.aerospike.connect.inbound.exception.InboundMessageTransformException
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.model.InboundMessageTransformConfig
import java.lang.reflect.Type
import mu.KLogger
import mu.KotlinLogging
import java.lang.reflect.ParameterizedType

/**
 * Validate inbound parts such as:
 * 1. Inbound message transform
 * 2. Defined types/class of [InboundMessage] as well in [InboundMessageTransform]
 */
class InboundMessageTransformValidator {

    companion object {
        /**
         * Shared logger named "skip-record" for skipped-message output.
         */
        val skipRecordOperationLogger: KLogger = KotlinLogging.logger("skip-record")

        /**
         * Validates inbound message transform in below aspects:
         *  1. Does [InboundMessageTransformConfig.inboundMessageTransformClass] indeed implement [InboundMessageTransform]?
         *  2. Does [InboundMessageTransform] have correct type for [InboundMessage]?
         */
        fun validateInboundMessageTransform(
            inboundMessageTransformConfig: InboundMessageTransformConfig,
            clazz: Class<*>
        ) {
            val inboundMessageTransformClass = inboundMessageTransformConfig.inboundMessageTransformClass
            validateImplementation(inboundMessageTransformClass) // implements inbound message transform?
            // The first type argument of InboundMessageTransform is the message type checked
            // against the given class.
            val types = getTypes(inboundMessageTransformClass, InboundMessageTransform::class.java)
            validateType(clazz, types[0]) // has correct type for InboundMessage<T>
        }

        /**
         * Guards against configs whose declared bound is bypassed at runtime, for example a class
         * loaded reflectively by name.
         */
        private fun validateImplementation(inboundMessageTransformClass: Class<out InboundMessageTransform<*>>) {
            if (!InboundMessageTransform::class.java.isAssignableFrom(inboundMessageTransformClass)) {
                throw InboundMessageTransformException(
                    "$inboundMessageTransformClass is not the implementation of ${InboundMessageTransform::class.java}"
                )
            }
        }

        /**
         * A plain class type argument must be a supertype of the given class; a parameterized one
         * only needs its raw type to accept InboundMessage.
         */
        private fun validateType(clazz: Class<*>, typeParam: Type) {
            val validType = when (typeParam) {
                is Class<*> -> typeParam.isAssignableFrom(clazz)
                is ParameterizedType -> (typeParam.rawType as Class<*>).isAssignableFrom(InboundMessage::class.java)
                else -> false
            }

            if (!validType) {
                throwUnsupportedTypeException(typeParam)
            }
        }

        /**
         * Do extraction by stepping through type definitions manually explicitly.
         *
         * @param clazz class to extract type definition from
         * @param assignableFrom class we're looking for in the type definitions
         */
        fun getTypes(
            clazz: Class<*>,
            assignableFrom: Class<*>,
        ): Array<Type> {
            // Throws NoSuchElementException when no parameterized interface matches, so the class
            // must declare the transform interface directly rather than through a superclass.
            return clazz.genericInterfaces
                // type definition, such as:
                // - com.aerospike.example.Type<A> // a generic type
                // - com.aerospike.example.Type<java.lang.String> // a class
                // - com.aerospike.example.Type<com.aerospike.example.Type<A>> // recursive
                // - com.aerospike.example.Type<org.javatuples.Pair<A, java.lang.String>> // can constitute multiple types
                .filterIsInstance<ParameterizedType>() // Step 1 - filter class based on ParameterizedType
                .first { (it.rawType as Class<*>).isAssignableFrom(assignableFrom) } // Step 2 - extract only class matching assignableFrom class
                .actualTypeArguments // Step 3 - use the matching class above to find its actual type arguments to return
        }

        /**
         * Returns Nothing so callers can use it where a value is expected.
         */
        fun throwUnsupportedTypeException(typeParam: Type): Nothing {
            val exceptionMessage = "Unsupported type $typeParam found for the inbound transform"
            throw InboundMessageTransformException(exceptionMessage)
        }
    }
}
