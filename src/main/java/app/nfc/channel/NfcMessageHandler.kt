/*
 * Routes one platform-channel message to a single NfcApi call chosen by the constructor's
 * selector, then sends one wrapped reply. Every branch follows the same path: it casts the message
 * to a list, reads typed arguments by position, and calls the API inside a try. A normal return
 * becomes a ResultWrapper payload (null for calls whose return is not used), and any Throwable
 * becomes a three-element ErrorWrapper payload. The selector never changes after construction, so
 * an instance always serves the same method. Selectors 3, 14 and 20 ignore the message and read
 * adapter state through a cast to NfcApiImpl, selector 28 is handed to invokeVoid, and every other
 * unmatched selector falls through to connect.
 */
package app.nfc.channel

import android.os.Build
import android.util.Log
import results.ResultWrapper
import errors.ErrorWrapper
import dev.flutter.plugins.nfcmanager.ReaderFlagPigeon
import reply.Reply
import handler.MessageHandler

// Dispatches each channel message to the API method picked by selector and replies with the wrapped result or error.
class NfcMessageHandler(
    val api: NfcApi,
    val selector: Int
) : MessageHandler {


    /**
     * This serves selector 28. The args are [id: String, value: Long], which are forwarded to
     * setValue. On success the reply is a wrapped null.
     */
    private fun invokeVoid(message: Any?, reply: Reply) {
        // As in handle, decoding happens before the try, so a short list or a non-Long value
        // throws to the caller with no reply.
        val args = message as List<Any?>
        val id = args[0] as String
        // Only a boxed Long passes this cast; Kotlin's as does not widen a boxed Int, so the
        // sender must encode the number as a 64-bit value.
        val value = args[1] as Long

        // The try covers only the API call and the wrapping, so the value of the whole try-catch
        // expression, either a success or an error payload, is what gets sent.
        val wrapped = try {
            // A normal return counts as success, and any value setValue might return is not used.
            api.setValue(
                id = id,
                value = value
            )
            // Reached only if setValue did not throw, so a null success payload means the call
            // completed.
            ResultWrapper.wrap(null)
        } catch (exception: Throwable) {
            // An NfcError already carries its code, message and details, and these pass through
            // unchanged as the three error fields.
            if(exception is NfcError) {
                ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
            } else {
                // Any other Throwable, including a runtime failure inside setValue, is described
                // by its class simple name, its toString and a details string joining cause and
                // stack trace. For example, IllegalStateException("busy") with no cause gives
                // "IllegalStateException", "java.lang.IllegalStateException: busy", then "Cause:
                // null, Stacktrace: ...".
                ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
            }
        }

        // Sent after the try-catch, so success and failure share this single reply call.
        reply.send(wrapped)
    }

    /**
     * Only the branch for selector runs, and each branch ends with its own reply.send. No branch
     * returns a value or sends a second reply.
     */
    override fun handle(message: Any?, reply: Reply) {
        // The branch depends on the constructor value alone, never on what the message holds.
        when (selector) {
            0 -> {
                // Selector 0 reads the list as [id, data]. For example, ["t", byteArrayOf(0x00)]
                // calls transceive with id "t" and a one-byte array.
                val args = message as List<Any?>
                val id = args[0] as String
                val data = args[1] as ByteArray

                // The transceive result is wrapped as returned, so a null return is still sent as
                // a success and not as an error.
                val wrapped = try {
                    ResultWrapper.wrap(
                        api.transceive(
                            id = id,
                            data = data
                        )
                    )
                } catch (exception: Throwable) {
                    // The error mapping here and in every branch below is the same as in
                    // invokeVoid: NfcError fields pass through, and other throwables are described
                    // by class name, toString, cause and stack trace.
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                // Runs after the try-catch, so a decoded message gets one reply whether transceive
                // returned or threw.
                reply.send(wrapped)

            }
            1 -> {
                // Selector 1 needs only index 0. Extra list entries are ignored here and in the
                // other one-argument branches.
                val args = message as List<Any?>
                val id = args[0] as String

                val wrapped = try {
                    // Whatever getTagType returns, including null, becomes the success payload.
                    ResultWrapper.wrap(
                        api.getTagType(
                            id = id
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            2 -> {
                // Same [id, data] layout as selector 0, but routed to writeTag.
                val args = message as List<Any?>
                val id = args[0] as String
                val data = args[1] as ByteArray

                val wrapped = try {
                    // The writeTag return value is the payload; unlike the setter branches, this
                    // branch does not replace it with null.
                    ResultWrapper.wrap(
                        api.writeTag(
                            id = id,
                            data = data
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Selector 3 never casts the message, so it can be anything, including null, without
            // affecting the result.
            3 -> {

                val wrapped = try {
                    // The cast sits inside the try, so an api that is not an NfcApiImpl yields a
                    // ClassCastException error reply rather than an exception leaving handle.
                    // Because the cast runs before the SDK check, that error wins even on older
                    // devices.
                    val impl = api as NfcApiImpl
                    // Build.VERSION_CODES.Q is API level 29. On a device at level 28 or lower, the
                    // adapter property below is never read.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // Thrown inside the try, so it is caught just below and leaves through the
                        // NfcError branch, and the caller receives this error's own fields.
                        throw NfcError("unavailable", "Required Android SDK >= 29.", null)
                    }
                    // Reached only when the cast succeeded and the SDK level is at least 29; the
                    // adapter flag is wrapped as a success.
                    ResultWrapper.wrap(
                        impl.adapter.isSecureNfcEnabled
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            4 -> {
                // Selector 4 decodes [id] and passes it to checkTag.
                val args = message as List<Any?>
                val id = args[0] as String

                val wrapped = try {
                    // The checkTag result is sent as returned.
                    ResultWrapper.wrap(
                        api.checkTag(
                            id = id
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            5 -> {
                // Selector 5 uses the same one-element [id] layout, routed to readIsoDep.
                val args = message as List<Any?>
                val id = args[0] as String

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.readIsoDep(
                            id = id
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            6 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // The timeout is forwarded without any range check here, so zero or negative
                // values reach setTimeout unchanged.
                val timeoutMs = args[1] as Long

                val wrapped = try {
                    api.setTimeout(
                        id = id,
                        timeoutMs = timeoutMs
                    )
                    // Any return from setTimeout is discarded and null is sent on success. Every
                    // setter-style branch (6, 10, 17, 18, 21, 22, 23, 26) follows this pattern.
                    ResultWrapper.wrap(null)
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Selectors 0, 2, 7 and 24 share the [id, data] layout; this one hands the bytes to
            // writeNdef.
            7 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                val data = args[1] as ByteArray

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.writeNdef(
                            id = id,
                            data = data
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Selector 8 passes only the id to closeTag and replies with its return value.
            8 -> {
                val args = message as List<Any?>
                val id = args[0] as String

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.closeTag(
                            id = id
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Selector 9 passes only the id to getTagId and replies with its return value.
            9 -> {
                val args = message as List<Any?>
                val id = args[0] as String

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.getTagId(
                            id = id
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            10 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // The bitmask travels as one Long, so up to 64 bits fit, and this handler forwards
                // it without masking.
                val bitmask = args[1] as Long

                val wrapped = try {
                    api.setOption(
                        id = id,
                        bitmask = bitmask
                    )
                    ResultWrapper.wrap(null)
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Selectors 11, 12 and 13 share the [id, address] layout and differ only in which read
            // method receives the address.
            11 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // The address stays a Long here; any narrowing or bounds check is up to readBlock.
                val addressBlock = args[1] as Long

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.readBlock(
                            id = id,
                            addressBlock = addressBlock
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            12 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // Same decoding as selector 11, but the second value goes to readPage as a page
                // address.
                val addressPage = args[1] as Long

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.readPage(
                            id = id,
                            addressPage = addressPage
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            13 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // Same decoding again, with the second value sent to readSector as a sector
                // address.
                val addressSector = args[1] as Long

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.readSector(
                            id = id,
                            addressSector = addressSector
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Selector 14 works like selector 3 but reads isSecureNfcSupported instead of
            // isSecureNfcEnabled.
            14 -> {

                val wrapped = try {
                    // Uses the same cast-then-SDK-check order as selector 3, so a wrong api type
                    // is reported before the level check.
                    val impl = api as NfcApiImpl
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // Caught below like the one in selector 3, so a device below level 29 gets
                        // an NfcError reply and the adapter is not read.
                        throw NfcError("unavailable", "Required Android SDK >= 29.", null)
                    }
                    ResultWrapper.wrap(
                        impl.adapter.isSecureNfcSupported
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Selectors 15 and 16 expect three elements, [id, address, data]. A two-element
            // message fails at index 2 before writeBlock is reached.
            15 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                val addressBlock = args[1] as Long
                val data = args[2] as ByteArray

                val wrapped = try {
                    // The writeBlock return value is sent, unlike selector 21, which replies with
                    // null.
                    ResultWrapper.wrap(
                        api.writeBlock(
                            id = id,
                            addressBlock = addressBlock,
                            data = data
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Same three-element layout as selector 15, with the address passed to writePage.
            16 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                val addressPage = args[1] as Long
                val data = args[2] as ByteArray

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.writePage(
                            id = id,
                            addressPage = addressPage,
                            data = data
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            17 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // The message carries id at index 0, start at 1 and end at 2.
                val start = args[1] as Long
                val end = args[2] as Long

                val wrapped = try {
                    // Named arguments let the call list start and end before id without changing
                    // the message layout. For example, ["t1", 4L, 9L] calls setRange with start 4,
                    // end 9 and id "t1". No ordering check between start and end happens here.
                    api.setRange(
                        start = start,
                        end = end,
                        id = id
                    )
                    ResultWrapper.wrap(null)
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Same [id, start, end] decoding as selector 17, routed to setRangeDelay.
            18 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                val start = args[1] as Long
                val end = args[2] as Long

                val wrapped = try {
                    // Named arguments keep the mapping independent of the parameter order, exactly
                    // as in the setRange branch.
                    api.setRangeDelay(
                        start = start,
                        end = end,
                        id = id
                    )
                    ResultWrapper.wrap(null)
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            19 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // The length is forwarded as a Long without a bounds check, so zero or negative
                // values reach readBytes as sent.
                val length = args[1] as Long

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.readBytes(
                            id = id,
                            length = length
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Like selectors 3 and 14, selector 20 never reads the message.
            20 -> {

                val wrapped = try {
                    // Unlike selectors 3 and 14, there is no SDK gate here. Only the cast can
                    // fail, and that failure goes out through the generic error branch.
                    ResultWrapper.wrap(
                        (api as NfcApiImpl).adapter.isEnabled
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Same three-element layout as selectors 15 and 16, with the data sent to writeSector.
            21 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                val addressSector = args[1] as Long
                val data = args[2] as ByteArray

                val wrapped = try {
                    // Any writeSector return value is not used, so this branch replies with null
                    // on success, unlike writeBlock and writePage.
                    api.writeSector(
                        id = id,
                        addressSector = addressSector,
                        data = data
                    )
                    ResultWrapper.wrap(null)
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            22 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // The value named byte is decoded as a Long and forwarded unchanged; this handler
                // does not truncate it to eight bits.
                val byte = args[1] as Long

                val wrapped = try {
                    api.setFlag(
                        id = id,
                        byte = byte
                    )
                    ResultWrapper.wrap(null)
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            23 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // num is forwarded to setSize as a Long with no range check in this handler.
                val num = args[1] as Long

                val wrapped = try {
                    api.setSize(
                        id = id,
                        num = num
                    )
                    ResultWrapper.wrap(null)
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            24 -> {
                val args = message as List<Any?>
                val id = args[0] as String
                // Same [id, data] layout as selectors 0, 2 and 7, routed to transmit, whose return
                // value is sent.
                val data = args[1] as ByteArray

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.transmit(
                            id = id,
                            data = data
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Selector 25 decodes only [id] and replies with the readTag return value.
            25 -> {
                val args = message as List<Any?>
                val id = args[0] as String

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.readTag(
                            id = id
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            26 -> {
                val args = message as List<Any?>
                // Index 0 must itself be a list. Because generic element types are erased at run
                // time, this cast checks only that it is a List; a wrong element type would
                // surface only when an element is used as a ReaderFlagPigeon.
                val flags = args[0] as List<ReaderFlagPigeon>

                val wrapped = try {
                    api.setReaderFlags(
                        flags = flags
                    )
                    // Success of setReaderFlags is reported as null, like the other setter
                    // branches.
                    ResultWrapper.wrap(null)
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            27 -> {
                // Selector 27 decodes [id] and replies with the getTagInfo return value.
                val args = message as List<Any?>
                val id = args[0] as String

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.getTagInfo(
                            id = id
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                reply.send(wrapped)

            }
            // Selector 28 goes through invokeVoid, which performs the same decode, call, map and
            // send steps for setValue.
            28 -> invokeVoid(message, reply)
            else -> {
                // Every selector not matched above, including negative values and values above 28,
                // reaches this connect branch.
                val args = message as List<Any?>
                val id = args[0] as String
                // The technologies value arrives as a single Long and is forwarded to connect
                // unchanged.
                val technologies = args[1] as Long

                val wrapped = try {
                    ResultWrapper.wrap(
                        api.connect(
                            id = id,
                            technologies = technologies
                        )
                    )
                } catch (exception: Throwable) {
                    if(exception is NfcError) {
                        ErrorWrapper.wrap(arrayOf(exception.code, exception.message, exception.details));
                    } else {
                        ErrorWrapper.wrap(arrayOf(exception.javaClass.simpleName, exception.toString(), "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)))
                    }
                }

                // Sends the connect result or the mapped error, completing the single reply for
                // this message.
                reply.send(wrapped)

            }
        }


    }

}
