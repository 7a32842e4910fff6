/*
 * Translates between ParamName constants and a compact byte encoding of parameter commands, in
 * both directions. Each name maps to a fixed code of one, two or three bytes, and in these tables
 * the longer codes begin with 0xF0, 0xF1, 0xF2, 0xF4 or 0xF8. The array form of getBytes writes
 * only the codes. The ParamValueList form writes each code followed by its value, and getParamList
 * walks such a code-and-value stream back into a ParamValueList. The methods keep no state between
 * calls, but the code tables in them must agree byte for byte for an encoded list to parse back to
 * the same names.
 */
package com.obsanor.lib.barcode;

import com.obsanor.lib.barcode.type.ParamName;

/**
 * Every member is static and the only field is the buffer limit. Each method allocates its own
 * scratch buffer and result, so calls share no mutable data and concurrent calls do not interfere.
 */
public class ParamHelper {
    //parameter 커맨드 최대 길이
    private static final int MAX_BUFFER_SIZE = 4096;


    /**
     * Writes the code bytes of each name in array order, with no values and no separators, so
     * splitting the result back into names depends on knowing each code's width. For example,
     * {UPCA, AimBrightness, JPEGSizeValue} gives 01, F1 9C, F4 F1 31, which is six bytes in all.
     * Repeated names are written again each time, and an empty array yields a zero-length array. A
     * null array throws NullPointerException in the for-each, and a null element throws it at the
     * enum switch.
     */
    public static byte[] getBytes(ParamName[] params){
        // Scratch space sized by MAX_BUFFER_SIZE. Nothing checks idx against it, so a request
        // whose codes add up to more than 4096 bytes throws ArrayIndexOutOfBoundsException partway
        // through the loop; 1366 three-byte names, for instance, need 4098 bytes.
        byte[] buff = new byte[MAX_BUFFER_SIZE];
        // idx is both the next write position and, once the loop ends, the number of bytes
        // written.
        int idx = 0;

        // The output keeps the input order; nothing is sorted or deduplicated.
        for(ParamName p:params){
            // Each case appends a code whose width is fixed for that name, and idx advances by
            // exactly that width, so consecutive codes never overlap.
            switch (p){
                // The post-increment writes at idx and then moves past it, so a one-byte code
                // takes exactly one slot.
                case UPCA:buff[idx++] = 0x01;break;
                case UPCE:buff[idx++] = 0x02;break;
                case EAN13:buff[idx++] = 0x03;break;
                case EAN8:buff[idx++] = 0x04;break;
                case D2of5:buff[idx++] = 0x05;break;
                case I2of5:buff[idx++] = 0x06;break;
                // Code39 maps to 0x00, so a zero byte is a real code here and the output cannot be
                // treated as zero-terminated.
                case Code39:buff[idx++] = 0x00;break;
                case Codabar:buff[idx++] = 0x07;break;
                case Code128:buff[idx++] = 0x08;break;
                case Code93:buff[idx++] = 0x09;break;
                case Code11:buff[idx++] = 0x0A;break;
                case MSI:buff[idx++] = 0x0B;break;
                case UPCE1:buff[idx++] = 0x0C;break;
                case TriopticCode39:buff[idx++] = 0x0D;break;
                case GS1128:buff[idx++] = 0x0E;break;
                case PDF417:buff[idx++] = 0x0F;break;
                case DecodeUPCEANSupply:buff[idx++] = 0x10;break;
                case Code39FullASCIIConversion:buff[idx++] = 0x11;break;
                case Code39Length1:buff[idx++] = 0x12;break;
                case Code39Length2:buff[idx++] = 0x13;break;
                case D2of5Length1:buff[idx++] = 0x14;break;
                case D2of5Length2:buff[idx++] = 0x15;break;
                case I2of5Length1:buff[idx++] = 0x16;break;
                case I2of5Length2:buff[idx++] = 0x17;break;
                case CodabarLength1:buff[idx++] = 0x18;break;
                case CodabarLength2:buff[idx++] = 0x19;break;
                case Code93Length1:buff[idx++] = 0x1A;break;
                case Code93Length2:buff[idx++] = 0x1B;break;
                case Code11Length1:buff[idx++] = 0x1C;break;
                case Code11Length2:buff[idx++] = 0x1D;break;
                case MSILength1:buff[idx++] = 0x1E;break;
                case MSILength2:buff[idx++] = 0x1F;break;
                // Two-byte codes are written prefix first, here 0xF1 then 0x9C. The (byte) cast is
                // needed because Java bytes are signed and literals above 0x7F are ints outside
                // the byte range.
                case AimBrightness:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x9C;break;
                case Fuzzy1DProcessing:buff[idx++] = (byte)0xF1;buff[idx++] = 0x02;break;
                case ContinuousBarCodeRead:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x89;break;
                case LowLightMotionDetection:buff[idx++] = (byte)0xF2;buff[idx++] = 0x2A;break;
                case MicroPDF417:buff[idx++] = (byte)0xe3;break;
                case CodabarCharDetection:buff[idx++] = (byte)0xF2;buff[idx++] = 0x57;break;
                case Maxicode:buff[idx++] = (byte)0xF0;buff[idx++] = 0x26;break;
                case AustraliaPost:buff[idx++] = (byte)0xF0;buff[idx++] = 0x23;break;
                case InterpacketDelay:buff[idx++] = (byte)0xF0;buff[idx++] = 0x4F;break;
                case ImageCaptureAutoexposure:buff[idx++] = (byte)0xF0;buff[idx++] = 0x68;break;
                case SnapshotModeTimeout:buff[idx++] = (byte)0xF0;buff[idx++] = 0x43;break;
                case BooklandEAN:buff[idx++] = 0x53;break;
                case CLSIEditing:buff[idx++] = 0x36;break;
                case CheckParity:buff[idx++] = (byte)0x97;break;
                case MicroQR:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x3d;break;
                case TransmitMacroPDFControlHeader:buff[idx++] = (byte)0xb8;break;
                case TransmitMSICheckDigit:buff[idx++] = 0x2e;break;
                case TransmitCode11CheckDigit:buff[idx++] = 0x2f;break;
                case UPCAPreamble:buff[idx++] = 0x22;break;
                case VideoViewFinderImageSize:buff[idx++] = (byte)0xf0;buff[idx++] = 0x49;break;
                case MultipacketOption:buff[idx++] = (byte)0xf0;buff[idx++] = 0x4e;break;
                case UPCEPreamble:buff[idx++] = 0x23;break;
                case CheckISBTTable:buff[idx++] = (byte)0xf1;buff[idx++] = 0x42;break;
                case UPCE1Preamble:buff[idx++] = 0x24;break;
                case UPCEANSupplyRedundancy:buff[idx++] = 0x50;break;
                case EAN8Extend:buff[idx++] = 0x27;break;
                case AustraliaPostFormat:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0xce;break;
                case UPCCompositeMode:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x58;break;
                case RedundancyLevel:buff[idx++] = 0x4e;break;
                case PicklistMode:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x92;break;
                case UPUFICSPostal:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x63;break;
                case SecurityLevel:buff[idx++] = 0x4d;break;
                case Code128Emul:buff[idx++] = 0x7b;break;
                case DecodingIllumination:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x2a;break;
                case BooklandISBNFormat:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x40;break;
                case FixedGain:buff[idx++] = (byte)0xf1;buff[idx++] = 0x38;break;
                // Single-byte codes above 0x7F, such as 0xEC, still need the (byte) cast but take
                // only one slot.
                case ParameterScanning:buff[idx++] = (byte)0xec;break;
                case NOTISEditing:buff[idx++] = 0x37;break;
                case FrameRate:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xa2;break;
                // Three-byte codes such as this one start with 0xF4. In the value encoder the same
                // 0xF4 codes are followed by two value bytes rather than one, and getParamList
                // uses the 0xF4 prefix to decide to read two.
                case UnlockParameterScanning:buff[idx++]=(byte)0xf4;buff[idx++]=(byte)0xf2;buff[idx++] = (byte)0x23;break;
                case GS1Databar:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x52;break;
                case BaudRate:buff[idx++] = (byte)0x9c;break;
                case BeeperVolume:buff[idx++] = (byte)0x8c;break;
                case BeepAfterGoodDecode:buff[idx++] = 0x38;break;
                case HostSerialResponseTimeout:buff[idx++] = (byte)0x9b;break;
                case HostRTSLineState:buff[idx++] = (byte)0x9a;break;
                case GS1DatabarLimited:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x53;break;
                case HostCharacterTimeout:buff[idx++] = (byte)0xef;break;
                case IntercharacterGapSize:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x7d;break;
                case GS1DatabarExpanded:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x54;break;
                case PresentationModeFieldofView:buff[idx++] = (byte)0xf1;buff[idx++] = 0x61;break;
                case UCCCouponExtendCode:buff[idx++] = 0x55;break;
                case ConvertGS1DatabarToUPCEAN:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x8d;break;
                case GS1DatabarLimitedSecurityLevel:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xd8;break;
                case CompositeCCC:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x55;break;
                case CompositeCCAB:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x56;break;
                case ValidateConcatenatedParameterBarCodes:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xb4;break;
                case ImageFileMetaData:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xb5;break;
                case ImageFileFormatSelection:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x30;break;
                case JPEGQualityValue:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x31;break;
                case JPEGSizeValue:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x31;break;
                case BitsPerPixel:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x2f;break;
                case ImageEnhancement:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x34;break;
                case ImageResolution:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x2e;break;
                case ImageCropping:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x2D;break;
                case Inverse1D:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x4A;break;
                case QRInverse:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x4B;break;
                case DataMatrixInverse:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x4C;break;
                case AztecInverse:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x4D;break;
                case MirroredImage:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x70;break;
                case DecodeMirrorImages:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x19;break;
                case ImageRotation:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x99;break;
                case EscapedChar:buff[idx++] = (byte)0xe9;break;
                case ImageEdgeSharpening:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x98;break;
                case ImageContrastEnhancement:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x9a;break;
                case DecodingAutoexposure:buff[idx++] = (byte)0xF0;buff[idx++] = 0x29;break;
                case TimeoutBetweenDecodesSameSymbol:buff[idx++] = (byte)0x89;break;
                case TimeoutBetweenDecodesDifferentSymbols:buff[idx++] = (byte)0x90;break;
                case CompositeBeepMode:buff[idx++] = (byte)0xF0;buff[idx++] = (byte)0x8e;break;
                case DecodeEvent:buff[idx++] = (byte)0xF0;buff[idx++] = 0x00;break;
                case ScanDataTransmissionFormat:buff[idx++] = (byte)0xeb;break;
                case MobilePhoneDisplayMode:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0xcc;break;
                case ImageCaptureIllumination:buff[idx++] = (byte)0xF0;buff[idx++] = 0x69;break;
                // The four pixel names share the F4 F0 prefix and differ only in the third byte,
                // 3B to 3E in the order bottom, left, right, top.
                case BottomPixel:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf0;buff[idx++] = 0x3b;break;
                case LeftPixel:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf0; buff[idx++]= 0x3c;break;
                case RightPixel:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf0;buff[idx++] = 0x3d;break;
                case TopPixel:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf0;buff[idx++] = 0x3e;break;
                case VideoResolution:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x9b;break;
                // Codes starting with 0xF8 are also three bytes long. Unlike the 0xF4 family, the
                // value encoder and getParamList give them a one-byte value.
                case IgnoreCode128FNC4:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x04;buff[idx++] = (byte)0xe6; break;
                case UserProgrammableSupply1:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x43;break;
                case UserProgrammableSupply2:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x44;break;
                case UPCReducedQuietZone:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x05;buff[idx++] = 0x09; break;
                case UserParameterPassThrough:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x71;break;
                case Code39ReducedQuietZone:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x04;buff[idx++] = (byte)0xb9; break;
                case Code128ReducedQuietZone:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x04; buff[idx++] = (byte)0xb8;break;
                case TargetVideoFrameSize:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x48;break;
                case I2of5ReducedQuietZone:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x04;buff[idx++] = (byte)0xba; break;
                case VisualDecodeIndicatorDecodeBlinks:buff[idx++] = (byte)0xf2;buff[idx++] = (byte)0x5b;break;
                case VisualDecodeIndicatorDecodeBlinkDuration:buff[idx++] = (byte)0xf2 ;buff[idx++] = (byte)0x5c;break;
                case LEDIllumination:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0xad;break;
                case SuppressPowerupBeeps:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xd1;break;
                case BeeperDuration:buff[idx++] = (byte)0xF1; buff[idx++] = (byte)0x74;break;
                case BeeperTone:buff[idx++] = (byte)0x91;break;
                case SoftwareHandshaking:buff[idx++] = (byte)0x9f;break;
                case UniqueBarCodeReporting:buff[idx++] = (byte) 0xf1; buff[idx++] = (byte) 0xd3;break;
                case Parity:buff[idx++] = (byte)0x9e; break;
                case StopBits:buff[idx++] = (byte)0x9d; break;
                case C2of5:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x98;break;
                case MacroPDFTransmit:buff[idx++] =(byte)0xbc;break;
                case LockParameterScanning:buff[idx++]=(byte)0xf4;buff[idx++]=(byte)0xf2;buff[idx++] = (byte)0x22;break;
                case GS1128EmulMode:buff[idx++] =(byte)0xf0;buff[idx++] =(byte)0xab; break;
                case M2of5:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6a; break;
                case M2of5Length1:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6b; break;
                case M2of5Length2:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6c; break;
                case M2of5CheckDigit:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6e; break;
                case TransmitM2of5CheckDigit:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6f; break;
                case ImageBrightness:buff[idx++] = (byte)0xf0;buff[idx++] =(byte)0x86;break;
                case ISBT128:buff[idx++] = 0x54;break;
                case Code32Prefix :buff[idx++] = (byte)0xe7;break;
                case TransmitCodeIDCharacter:buff[idx++] = 0x2d;break;
                case QRCode:buff[idx++] = (byte)0xf0;buff[idx++] = 0x25;break;
                case USPlanet:buff[idx++] = 0x5a; break;
                case USPostnet:buff[idx++] = 0x59; break;
                case DataMatrix:buff[idx++] = (byte)0xf0;buff[idx++] = 0x24;break;
                case TransmitUPCACheckDigit:buff[idx++] = 0x28; break;
                case TransmitUPCECheckDigit:buff[idx++] = 0x29;break;
                case TransmitUPCE1CheckDigit:buff[idx++] = 0x2a;break;
                case ConvertUPCEtoA:buff[idx++] = 0x25;break;
                case ConvertUPCE1toA:buff[idx++] = 0x26;break;
                case JapanPostal:buff[idx++] = (byte)0xf0;buff[idx++] = 0x22;break;
                case JPEGImageOptions:buff[idx++] = (byte)0xf0;buff[idx++] = 0x2b;break;
                case BufferCode39:buff[idx++] = (byte)0x71; break;
                case TriggerModes:buff[idx++] = (byte)0x8A;break;
                case ConvertCode39toCode32:buff[idx++]=(byte)0x56;break;
                case DecodeLEDBehavior:buff[idx++] = (byte)0xF1; buff[idx++] = (byte)0xE8;break;
                case UKPostal:buff[idx++] =(byte)0x5B;break;
                case TransmitUKPostalCheckDigit:buff[idx++] = (byte)0x60; break;
                case DecodeUPCEANSupplyAIMID:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0xa0;break;
                case BootUpEvent:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x02;break;
                case TransmitUSPostalCheckDigit:buff[idx++] =(byte)0x5F;break;
                // F8 04 is shared by several names and only the third byte tells them apart:
                // HanXin writes F8 04 8F and HanXinInverse writes F8 04 90.
                case HanXin:buff[idx++] = (byte)0xf8; buff[idx++] =0x04; buff[idx++] =(byte)0x8f;break;
                case HanXinInverse:buff[idx++] = (byte)0xf8; buff[idx++] =0x04; buff[idx++] =(byte)0x90;break;
                case SnapshotAimingPattern:buff[idx++] = (byte)0xf0; buff[idx++] =0x2c;break;
                case SSIPrefix:buff[idx++] =0x69;break;
                case SSISuffix1:buff[idx++] =0x68;break;
                case SSISuffix2:buff[idx++] =0x6a;break;
                case IlluminationBrightness:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x9d; break;
                case VideoViewFinder:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x44; break;
                case Aztec:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x3e; break;
                case Code11CheckDigitVerification:buff[idx++] = 0x34;break;
                case Code128Length1:buff[idx++] = (byte)0xd1;break;
                case Code128Length2:buff[idx++] = (byte)0xd2;break;
                case Code39CheckDigitVerification:buff[idx++] = 0x30;break;
                case CompositeTLC39:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x73;break;
                case ConvertI2of5toEAN13:buff[idx++] = 0x52;break;
                case CouponReport:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0xda;break;
                case DecodeAimingPattern:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x32;break;
                case DecodeDataPacketFormat:buff[idx++] = (byte)0xee;break;
                case DecodeSessionTimeout:buff[idx++] = (byte)0x88;break;
                case ExposureTime:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x37;break;
                case I2of5CheckDigitVerification:buff[idx++] = 0x31;break;
                case ISBTConcatenation:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x41;break;
                case ISBTConcatenationRedundancy:buff[idx++] = (byte)0xdf;break;
                case ISSNEAN:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x69;break;
                case K3of5:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x45;break;
                case MSICheckDigit:buff[idx++] = 0x32;break;
                case MSICheckDigitAlgorithm:buff[idx++] = 0x33;break;
                case NetherlandsKIXCode:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x46;break;
                case ParameterEvent:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x03;break;
                case PDFPrioritization:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0xcf;break;
                case PDFPrioritizationTimeout:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xd0;break;
                case PowerMode:buff[idx++] = (byte)0x80;break;
                case TimeDelaytoLowPowerMode:buff[idx++] = (byte)0x92;break;
                case TransmitCode39CheckDigit:buff[idx++] = 0x2b;break;
                case TransmitI2of5CheckDigit:buff[idx++] = 0x2c;break;
                case TransmitNoRead:buff[idx++] = 0x5e;break;
                case USPS4CB:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x50;break;
                // A name with no case writes nothing and leaves idx unchanged, so an unsupported
                // name drops out of the output instead of raising an error.
                default:break;
            }
        }


        // Trims the scratch buffer to the bytes actually written. The returned array is newly
        // allocated for each call, and the 4096-byte buffer is discarded.
        byte[] result = new byte[idx];
        // An arraycopy of length 0 is valid, so input with no recognized names returns a
        // zero-length array.
        System.arraycopy(buff,0,result,0,idx);
        return result;
    }
    /**
     * Encodes each list entry as its code followed by its value, in iteration order, producing the
     * stream that getParamList parses. The value takes one byte for most names and two bytes, high
     * byte first, for the 0xF4-prefixed names. A name without a case is skipped together with its
     * value. An empty list gives a zero-length array, and output that passes 4096 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte[] getBytes(ParamValueList valueList){
        // Uses the same unchecked 4096-byte scratch buffer as the array form. With five-byte
        // entries, 819 values need 4095 bytes and fit, while 820 need 4100 and fail.
        byte[] buff = new byte[MAX_BUFFER_SIZE];
        // Each entry adds two to five bytes, depending on the width of its code and value.
        int idx = 0;
        // The for-each yields ParamValue entries. A null entry throws NullPointerException at
        // getName(), and a null name throws it at the enum switch.
        for(ParamValue v :valueList){
            // The switch keys on the entry's name. Each case writes the code bytes before the
            // value, so in the output the value always follows its code.
            switch (v.getName()){
                // A one-byte value keeps only the low eight bits of getValue(): 1 is written as 01
                // and 255 as FF, while 300 (0x12C) is written as 2C and the overflow is lost
                // without notice. UPCA with value 1 therefore becomes the two bytes 01 01.
                case UPCA:buff[idx++] = 0x01;buff[idx++] =(byte)v.getValue();break;
                case UPCE:buff[idx++] = 0x02;buff[idx++] =(byte)v.getValue();break;
                case EAN13:buff[idx++] = 0x03;buff[idx++] =(byte)v.getValue();break;
                case EAN8:buff[idx++] = 0x04;buff[idx++] =(byte)v.getValue();break;
                case D2of5:buff[idx++] = 0x05;buff[idx++] =(byte)v.getValue();break;
                case I2of5:buff[idx++] = 0x06;buff[idx++] =(byte)v.getValue();break;
                // Code39's code is 0x00, so an entry with value 0 encodes as two zero bytes.
                // getParamList still reads them as Code39 because it dispatches by position in the
                // stream, not by looking for nonzero bytes.
                case Code39:buff[idx++] = 0x00;buff[idx++] =(byte)v.getValue();break;
                case Codabar:buff[idx++] = 0x07;buff[idx++] =(byte)v.getValue();break;
                case Code128:buff[idx++] = 0x08;buff[idx++] =(byte)v.getValue();break;
                case Code93:buff[idx++] = 0x09;buff[idx++] =(byte)v.getValue();break;
                case Code11:buff[idx++] = 0x0A;buff[idx++] =(byte)v.getValue();break;
                case MSI:buff[idx++] = 0x0B;buff[idx++] =(byte)v.getValue();break;
                case UPCE1:buff[idx++] = 0x0C;buff[idx++] =(byte)v.getValue();break;
                case TriopticCode39:buff[idx++] = 0x0D;buff[idx++] =(byte)v.getValue();break;
                case GS1128:buff[idx++] = 0x0E;buff[idx++] =(byte)v.getValue();break;
                case PDF417:buff[idx++] = 0x0F;buff[idx++] =(byte)v.getValue();break;
                case DecodeUPCEANSupply:buff[idx++] = 0x10;buff[idx++] =(byte)v.getValue();break;
                case Code39FullASCIIConversion:buff[idx++] = 0x11;buff[idx++] =(byte)v.getValue();break;
                case Code39Length1:buff[idx++] = 0x12;buff[idx++] =(byte)v.getValue();break;
                case Code39Length2:buff[idx++] = 0x13;buff[idx++] =(byte)v.getValue();break;
                case D2of5Length1:buff[idx++] = 0x14;buff[idx++] =(byte)v.getValue();break;
                case D2of5Length2:buff[idx++] = 0x15;buff[idx++] =(byte)v.getValue();break;
                case I2of5Length1:buff[idx++] = 0x16;buff[idx++] =(byte)v.getValue();break;
                case I2of5Length2:buff[idx++] = 0x17;buff[idx++] =(byte)v.getValue();break;
                case CodabarLength1:buff[idx++] = 0x18;buff[idx++] =(byte)v.getValue();break;
                case CodabarLength2:buff[idx++] = 0x19;buff[idx++] =(byte)v.getValue();break;
                case Code93Length1:buff[idx++] = 0x1A;buff[idx++] =(byte)v.getValue();break;
                case Code93Length2:buff[idx++] = 0x1B;buff[idx++] =(byte)v.getValue();break;
                case Code11Length1:buff[idx++] = 0x1C;buff[idx++] =(byte)v.getValue();break;
                case Code11Length2:buff[idx++] = 0x1D;buff[idx++] =(byte)v.getValue();break;
                case MSILength1:buff[idx++] = 0x1E;buff[idx++] =(byte)v.getValue();break;
                case MSILength2:buff[idx++] = 0x1F;buff[idx++] =(byte)v.getValue();break;
                // A two-byte code plus one value byte makes three bytes per entry; AimBrightness
                // with value 5 gives F1 9C 05.
                case AimBrightness:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x9C;buff[idx++] =(byte)v.getValue();break;
                case Fuzzy1DProcessing:buff[idx++] = (byte)0xF1;buff[idx++] = 0x02;buff[idx++] =(byte)v.getValue();break;
                case ContinuousBarCodeRead:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x89;buff[idx++] =(byte)v.getValue();break;
                case LowLightMotionDetection:buff[idx++] = (byte)0xF2;buff[idx++] = 0x2A;buff[idx++] =(byte)v.getValue();break;
                case MicroPDF417:buff[idx++] = (byte)0xe3;buff[idx++] =(byte)v.getValue();break;
                case CodabarCharDetection:buff[idx++] = (byte)0xF2;buff[idx++] = 0x57;buff[idx++] =(byte)v.getValue();break;
                case Maxicode:buff[idx++] = (byte)0xF0;buff[idx++] = 0x26;buff[idx++] =(byte)v.getValue();break;
                case AustraliaPost:buff[idx++] = (byte)0xF0;buff[idx++] = 0x23;buff[idx++] =(byte)v.getValue();break;
                case InterpacketDelay:buff[idx++] = (byte)0xF0;buff[idx++] = 0x4F;buff[idx++] =(byte)v.getValue();break;
                case ImageCaptureAutoexposure:buff[idx++] = (byte)0xF0;buff[idx++] = 0x68;buff[idx++] =(byte)v.getValue();break;
                case SnapshotModeTimeout:buff[idx++] = (byte)0xF0;buff[idx++] = 0x43;buff[idx++] =(byte)v.getValue();break;
                case BooklandEAN:buff[idx++] = 0x53;buff[idx++] =(byte)v.getValue();break;
                case CLSIEditing:buff[idx++] = 0x36;buff[idx++] =(byte)v.getValue();break;
                case CheckParity:buff[idx++] = (byte)0x97;buff[idx++] =(byte)v.getValue();break;
                case MicroQR:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x3d;buff[idx++] =(byte)v.getValue();break;
                case TransmitMacroPDFControlHeader:buff[idx++] = (byte)0xb8;buff[idx++] =(byte)v.getValue();break;
                case TransmitMSICheckDigit:buff[idx++] = 0x2e;buff[idx++] =(byte)v.getValue();break;
                case TransmitCode11CheckDigit:buff[idx++] = 0x2f;buff[idx++] =(byte)v.getValue();break;
                case UPCAPreamble:buff[idx++] = 0x22;buff[idx++] =(byte)v.getValue();break;
                case VideoViewFinderImageSize:buff[idx++] = (byte)0xf0;buff[idx++] = 0x49;buff[idx++] =(byte)v.getValue();break;
                case MultipacketOption:buff[idx++] = (byte)0xf0;buff[idx++] = 0x4e;buff[idx++] =(byte)v.getValue();break;
                case UPCEPreamble:buff[idx++] = 0x23;buff[idx++] =(byte)v.getValue();break;
                case CheckISBTTable:buff[idx++] = (byte)0xf1;buff[idx++] = 0x42;buff[idx++] =(byte)v.getValue();break;
                case UPCE1Preamble:buff[idx++] = 0x24;buff[idx++] =(byte)v.getValue();break;
                case UPCEANSupplyRedundancy:buff[idx++] = 0x50;buff[idx++] =(byte)v.getValue();break;
                case EAN8Extend:buff[idx++] = 0x27;buff[idx++] =(byte)v.getValue();break;
                case AustraliaPostFormat:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0xce;buff[idx++] =(byte)v.getValue();break;
                case UPCCompositeMode:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x58;buff[idx++] =(byte)v.getValue();break;
                case RedundancyLevel:buff[idx++] = 0x4e;buff[idx++] =(byte)v.getValue();break;
                case PicklistMode:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x92;buff[idx++] =(byte)v.getValue();break;
                case UPUFICSPostal:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x63;buff[idx++] =(byte)v.getValue();break;
                case SecurityLevel:buff[idx++] = 0x4d;buff[idx++] =(byte)v.getValue();break;
                case Code128Emul:buff[idx++] = 0x7b;buff[idx++] =(byte)v.getValue();break;
                case DecodingIllumination:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x2a;buff[idx++] =(byte)v.getValue();break;
                case BooklandISBNFormat:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x40;buff[idx++] =(byte)v.getValue();break;
                case FixedGain:buff[idx++] = (byte)0xf1;buff[idx++] = 0x38;buff[idx++] =(byte)v.getValue();break;
                case ParameterScanning:buff[idx++] = (byte)0xec;buff[idx++] =(byte)v.getValue();break;
                case NOTISEditing:buff[idx++] = 0x37;buff[idx++] =(byte)v.getValue();break;
                case FrameRate:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xa2;buff[idx++] =(byte)v.getValue();break;
                // For the 0xF4 family the value takes two bytes, high byte first. The >>>8
                // supplies bits 8 to 15 and the plain cast supplies bits 0 to 7, so 1000 (0x03E8)
                // becomes 03 E8 and the entry is F4 F2 23 03 E8. Bits above 16 are dropped, so
                // 70000 (0x11170) is written as 11 70.
                case UnlockParameterScanning:buff[idx++]=(byte)0xf4;buff[idx++]=(byte)0xf2;buff[idx++] = (byte)0x23;buff[idx++] =(byte)(v.getValue()>>>8);buff[idx++] =(byte)v.getValue();break;
                case GS1Databar:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x52;buff[idx++] =(byte)v.getValue();break;
                case BaudRate:buff[idx++] = (byte)0x9c;buff[idx++] =(byte)v.getValue();break;
                case BeeperVolume:buff[idx++] = (byte)0x8c;buff[idx++] =(byte)v.getValue();break;
                case BeepAfterGoodDecode:buff[idx++] = 0x38;buff[idx++] =(byte)v.getValue();break;
                case HostSerialResponseTimeout:buff[idx++] = (byte)0x9b;buff[idx++] =(byte)v.getValue();break;
                case HostRTSLineState:buff[idx++] = (byte)0x9a;buff[idx++] =(byte)v.getValue();break;
                case GS1DatabarLimited:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x53;buff[idx++] =(byte)v.getValue();break;
                case HostCharacterTimeout:buff[idx++] = (byte)0xef;buff[idx++] =(byte)v.getValue();break;
                case IntercharacterGapSize:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x7d;buff[idx++] =(byte)v.getValue();break;
                case GS1DatabarExpanded:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x54;buff[idx++] =(byte)v.getValue();break;
                case PresentationModeFieldofView:buff[idx++] = (byte)0xf1;buff[idx++] = 0x61;buff[idx++] =(byte)v.getValue();break;
                case UCCCouponExtendCode:buff[idx++] = 0x55;buff[idx++] =(byte)v.getValue();break;
                case ConvertGS1DatabarToUPCEAN:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x8d;buff[idx++] =(byte)v.getValue();break;
                case GS1DatabarLimitedSecurityLevel:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xd8;buff[idx++] =(byte)v.getValue();break;
                case CompositeCCC:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x55;buff[idx++] =(byte)v.getValue();break;
                case CompositeCCAB:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x56;buff[idx++] =(byte)v.getValue();break;
                case ValidateConcatenatedParameterBarCodes:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xb4;buff[idx++] =(byte)v.getValue();break;
                case ImageFileMetaData:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xb5;buff[idx++] =(byte)v.getValue();break;
                case ImageFileFormatSelection:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x30;buff[idx++] =(byte)v.getValue();break;
                case JPEGQualityValue:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x31;buff[idx++] =(byte)v.getValue();break;

                // JPEGSizeValue is one of the 0xF4 codes and so takes a two-byte value; 256 is
                // written as 01 00 after F4 F1 31.
                case JPEGSizeValue:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x31;buff[idx++] =(byte)(v.getValue()>>>8);buff[idx++] =(byte)v.getValue();break;
                case BitsPerPixel:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x2f;buff[idx++] =(byte)v.getValue();break;
                case ImageEnhancement:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x34;buff[idx++] =(byte)v.getValue();break;
                case ImageResolution:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x2e;buff[idx++] =(byte)v.getValue();break;
                case ImageCropping:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x2D;buff[idx++] =(byte)v.getValue();break;
                case Inverse1D:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x4A;buff[idx++] =(byte)v.getValue();break;
                case QRInverse:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x4B;buff[idx++] =(byte)v.getValue();break;
                case DataMatrixInverse:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x4C;buff[idx++] =(byte)v.getValue();break;
                case AztecInverse:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x4D;buff[idx++] =(byte)v.getValue();break;
                case MirroredImage:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x70;buff[idx++] =(byte)v.getValue();break;
                case DecodeMirrorImages:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x19;buff[idx++] =(byte)v.getValue();break;
                case ImageRotation:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x99;buff[idx++] =(byte)v.getValue();break;
                case EscapedChar:buff[idx++] = (byte)0xe9;buff[idx++] =(byte)v.getValue();break;
                case ImageEdgeSharpening:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x98;buff[idx++] =(byte)v.getValue();break;
                case ImageContrastEnhancement:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x9a;buff[idx++] =(byte)v.getValue();break;
                case DecodingAutoexposure:buff[idx++] = (byte)0xF0;buff[idx++] = 0x29;buff[idx++] =(byte)v.getValue();break;
                case TimeoutBetweenDecodesSameSymbol:buff[idx++] = (byte)0x89;buff[idx++] =(byte)v.getValue();break;
                case TimeoutBetweenDecodesDifferentSymbols:buff[idx++] = (byte)0x90;buff[idx++] =(byte)v.getValue();break;
                case CompositeBeepMode:buff[idx++] = (byte)0xF0;buff[idx++] = (byte)0x8e;buff[idx++] =(byte)v.getValue();break;
                case DecodeEvent:buff[idx++] = (byte)0xF0;buff[idx++] = 0x00;buff[idx++] =(byte)v.getValue();break;
                case ScanDataTransmissionFormat:buff[idx++] = (byte)0xeb;buff[idx++] =(byte)v.getValue();break;
                case MobilePhoneDisplayMode:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0xcc;buff[idx++] =(byte)v.getValue();break;
                case ImageCaptureIllumination:buff[idx++] = (byte)0xF0;buff[idx++] = (byte)0x69;buff[idx++] =(byte)v.getValue();break;
                // The four pixel entries share F4 F0 and a two-byte value. A value of 639 (0x027F)
                // is written as 02 7F, which getParamList reads back as (2<<8)+127 = 639.
                case BottomPixel:buff[idx++] = (byte)0xF4;buff[idx++] = (byte)0xF0;buff[idx++] = (byte)0x3B;buff[idx++] =(byte)(v.getValue()>>>8);buff[idx++] =(byte)v.getValue();break;
                case LeftPixel:buff[idx++] = (byte)0xF4;buff[idx++] = (byte)0xF0;buff[idx++] = (byte)0x3C;buff[idx++] =(byte)(v.getValue()>>>8);buff[idx++] =(byte)v.getValue();break;
                case RightPixel:buff[idx++] = (byte)0xF4;buff[idx++] = (byte)0xF0;buff[idx++] = (byte)0x3D;buff[idx++] =(byte)(v.getValue()>>>8);buff[idx++] =(byte)v.getValue();break;
                case TopPixel:buff[idx++] = (byte)0xF4;buff[idx++] = (byte)0xF0;buff[idx++] = (byte)0x3E;buff[idx++] =(byte)(v.getValue()>>>8);buff[idx++] =(byte)v.getValue();break;
                case VideoResolution:buff[idx++] = (byte)0xF1;buff[idx++] = (byte)0x9B;buff[idx++] =(byte)v.getValue();break;
                // Three-byte 0xF8 codes take a single value byte, giving four bytes per entry; a
                // value of 1 gives F8 04 E6 01.
                case IgnoreCode128FNC4:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x04;buff[idx++] = (byte)0xe6; buff[idx++] =(byte)v.getValue();break;
                case UserProgrammableSupply1:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x43;buff[idx++] =(byte)(v.getValue()>>>8);buff[idx++] =(byte)v.getValue();break;
                case UserProgrammableSupply2:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x44;buff[idx++] =(byte)(v.getValue()>>>8);buff[idx++] =(byte)v.getValue();break;
                case UPCReducedQuietZone:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x05;buff[idx++] = 0x09; buff[idx++] =(byte)v.getValue();break;
                case UserParameterPassThrough:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x71;buff[idx++] =(byte)v.getValue();break;
                case Code39ReducedQuietZone:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x04;buff[idx++] = (byte)0xb9; buff[idx++] =(byte)v.getValue();break;
                case Code128ReducedQuietZone:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x04; buff[idx++] = (byte)0xb8; buff[idx++] =(byte)v.getValue();break;
                case TargetVideoFrameSize:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0x48;buff[idx++] =(byte)v.getValue();break;
                case I2of5ReducedQuietZone:buff[idx++] = (byte)0xf8;buff[idx++] =(byte)0x04;buff[idx++] = (byte)0xba; buff[idx++] =(byte)v.getValue();break;
                case VisualDecodeIndicatorDecodeBlinks:buff[idx++] = (byte)0xf2;buff[idx++] = (byte)0x5b;buff[idx++] =(byte)v.getValue();break;
                case VisualDecodeIndicatorDecodeBlinkDuration:buff[idx++] = (byte)0xf2;buff[idx++] = (byte)0x5c;buff[idx++] =(byte)v.getValue();break;
                case LEDIllumination:buff[idx++] = (byte)0xf0;buff[idx++] = (byte)0xad;buff[idx++] =(byte)v.getValue();break;
                case SuppressPowerupBeeps:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xd1;buff[idx++] =(byte)v.getValue();break;
                case BeeperDuration:buff[idx++] = (byte)0xF1; buff[idx++] = (byte)0x74;buff[idx++] =(byte)v.getValue();break;
                case BeeperTone:buff[idx++] = (byte)0x91;buff[idx++] =(byte)v.getValue();break;
                case SoftwareHandshaking:buff[idx++] = (byte)0x9f;buff[idx++] =(byte)v.getValue();break;
                case UniqueBarCodeReporting:buff[idx++] = (byte) 0xf1; buff[idx++] = (byte) 0xd3;buff[idx++] =(byte)v.getValue();break;
                case Parity:buff[idx++] = (byte)0x9e; buff[idx++] =(byte)v.getValue(); break;
                case StopBits:buff[idx++] = (byte)0x9d; buff[idx++] =(byte)v.getValue(); break;
                case C2of5:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x98;buff[idx++] =(byte)v.getValue();break;
                case MacroPDFTransmit:buff[idx++] =(byte)0xbc;buff[idx++] =(byte)v.getValue();break;
                case LockParameterScanning:buff[idx++]=(byte)0xf4;buff[idx++]=(byte)0xf2;buff[idx++] = (byte)0x22;buff[idx++] =(byte)(v.getValue()>>>8);buff[idx++] =(byte)v.getValue();break;
                case GS1128EmulMode:buff[idx++] =(byte)0xf0;buff[idx++] =(byte)0xab;buff[idx++] =(byte)v.getValue(); break;
                case M2of5:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6a; buff[idx++] =(byte)v.getValue(); break;
                case M2of5Length1:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6b; buff[idx++] =(byte)v.getValue(); break;
                case M2of5Length2:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6c; buff[idx++] =(byte)v.getValue(); break;
                case M2of5CheckDigit:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6e; buff[idx++] =(byte)v.getValue(); break;
                case TransmitM2of5CheckDigit:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x6f; buff[idx++] =(byte)v.getValue(); break;
                case ImageBrightness:buff[idx++] = (byte)0xf0;buff[idx++] =(byte)0x86;buff[idx++] =(byte)v.getValue();break;
                case ISBT128:buff[idx++] = 0x54;buff[idx++] =(byte)v.getValue();break;
                case Code32Prefix :buff[idx++] = (byte)0xe7;buff[idx++] =(byte)v.getValue();break;
                case TransmitCodeIDCharacter:buff[idx++] = 0x2d;buff[idx++] =(byte)v.getValue();break;
                case QRCode:buff[idx++] = (byte)0xf0;buff[idx++] = 0x25;buff[idx++] =(byte)v.getValue();break;
                case USPlanet:buff[idx++] = 0x5a;buff[idx++] =(byte)v.getValue(); break;
                case USPostnet:buff[idx++] = 0x59;buff[idx++] =(byte)v.getValue(); break;
                case DataMatrix:buff[idx++] = (byte)0xf0;buff[idx++] = 0x24;buff[idx++] =(byte)v.getValue();break;
                case TransmitUPCACheckDigit:buff[idx++] = 0x28; buff[idx++] =(byte)v.getValue();break;
                case TransmitUPCECheckDigit:buff[idx++] = 0x29;buff[idx++] =(byte)v.getValue();break;
                case TransmitUPCE1CheckDigit:buff[idx++] = 0x2a;buff[idx++] =(byte)v.getValue();break;
                case ConvertUPCEtoA:buff[idx++] = 0x25;buff[idx++] =(byte)v.getValue();break;
                case ConvertUPCE1toA:buff[idx++] = 0x26;buff[idx++] =(byte)v.getValue();break;
                case JapanPostal:buff[idx++] = (byte)0xf0;buff[idx++] = 0x22;buff[idx++] =(byte)v.getValue();break;
                case JPEGImageOptions:buff[idx++] = (byte)0xf0;buff[idx++] = 0x2b;buff[idx++] =(byte)v.getValue();break;
                case BufferCode39:buff[idx++] = (byte)0x71; buff[idx++] =(byte)v.getValue();break;
                case TriggerModes:buff[idx++] = (byte)0x8A;buff[idx++] =(byte)v.getValue();break;
                case ConvertCode39toCode32:buff[idx++]=(byte)0x56;buff[idx++] =(byte)v.getValue();break;
                case DecodeLEDBehavior:buff[idx++] = (byte)0xF1; buff[idx++] = (byte)0xE8;buff[idx++] =(byte)v.getValue();break;
                case UKPostal:buff[idx++] =(byte)0x5B;buff[idx++] =(byte)v.getValue();break;
                case TransmitUKPostalCheckDigit:buff[idx++] = (byte)0x60; buff[idx++] =(byte)v.getValue(); break;
                case DecodeUPCEANSupplyAIMID:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0xa0;buff[idx++] =(byte)v.getValue();break;
                case BootUpEvent:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x02;buff[idx++] =(byte)v.getValue();break;
                case TransmitUSPostalCheckDigit:buff[idx++] =(byte)0x5F;buff[idx++] =(byte)v.getValue();break;
                case HanXin:buff[idx++] = (byte)0xf8; buff[idx++] =0x04; buff[idx++] =(byte)0x8f;buff[idx++] =(byte)v.getValue();break;
                case HanXinInverse:buff[idx++] = (byte)0xf8; buff[idx++] =0x04; buff[idx++] =(byte)0x90;buff[idx++] =(byte)v.getValue();break;
                case SnapshotAimingPattern:buff[idx++] = (byte)0xf0; buff[idx++] =0x2c;buff[idx++] =(byte)v.getValue();break;
                case SSIPrefix:buff[idx++] =0x69;buff[idx++] =(byte)v.getValue();break;
                case SSISuffix1:buff[idx++] =0x68;buff[idx++] =(byte)v.getValue();break;
                case SSISuffix2:buff[idx++] =0x6a;buff[idx++] =(byte)v.getValue();break;
                case IlluminationBrightness:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x9d; buff[idx++] =(byte)v.getValue(); break;
                case VideoViewFinder:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x44; buff[idx++] =(byte)v.getValue(); break;

                // The cases from here on are ordered differently from the array form. Case order
                // has no effect on the output, which always follows the list's iteration order.
                case CouponReport:buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xda;buff[idx++] = (byte)v.getValue(); break;
                case PDFPrioritization:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0xcf;buff[idx++] = (byte)v.getValue(); break;
                case PDFPrioritizationTimeout:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0xd0;buff[idx++] = (byte)(v.getValue()>>>8);buff[idx++] = (byte)v.getValue(); break;
                case K3of5:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x45;buff[idx++] = (byte)v.getValue(); break;
                case Aztec:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x3e;buff[idx++] = (byte)v.getValue(); break;
                case Code11CheckDigitVerification:buff[idx++] = 0x34;buff[idx++] =(byte)v.getValue();break;
                case Code128Length1:buff[idx++] = (byte)0xd1;buff[idx++] =(byte)v.getValue();break;
                case Code128Length2:buff[idx++] = (byte)0xd2;buff[idx++] =(byte)v.getValue();break;
                case Code39CheckDigitVerification:buff[idx++] = 0x30;buff[idx++] =(byte)v.getValue();break;
                case CompositeTLC39:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x73;buff[idx++] =(byte)v.getValue();break;
                case ConvertI2of5toEAN13:buff[idx++] = 0x52;buff[idx++] =(byte)v.getValue();break;
                case DecodeAimingPattern:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x32;buff[idx++] =(byte)v.getValue();break;
                case DecodeDataPacketFormat:buff[idx++] = (byte)0xee;buff[idx++] =(byte)v.getValue();break;
                case DecodeSessionTimeout:buff[idx++] = (byte)0x88;buff[idx++] =(byte)v.getValue();break;
                case ExposureTime:buff[idx++] = (byte)0xf4;buff[idx++] = (byte)0xf1;buff[idx++] = (byte)0x37;buff[idx++] = (byte)(v.getValue()>>>8);buff[idx++] = (byte)v.getValue(); break;
                case I2of5CheckDigitVerification:buff[idx++] = 0x31;buff[idx++] =(byte)v.getValue();break;
                case ISBTConcatenation:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x41;buff[idx++] =(byte)v.getValue();break;
                case ISBTConcatenationRedundancy:buff[idx++] = (byte)0xdf;buff[idx++] =(byte)v.getValue();break;
                case ISSNEAN:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x69;buff[idx++] =(byte)v.getValue();break;
                case MSICheckDigit:buff[idx++] = 0x32;buff[idx++] =(byte)v.getValue();break;
                case MSICheckDigitAlgorithm:buff[idx++] = 0x33;buff[idx++] =(byte)v.getValue();break;
                case NetherlandsKIXCode:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x46;buff[idx++] =(byte)v.getValue();break;
                case ParameterEvent:buff[idx++] = (byte)0xf0; buff[idx++] = (byte)0x03;buff[idx++] =(byte)v.getValue();break;
                case PowerMode:buff[idx++] = (byte)0x80;buff[idx++] =(byte)v.getValue();break;
                case TimeDelaytoLowPowerMode:buff[idx++] = (byte)0x92;buff[idx++] =(byte)v.getValue();break;
                case TransmitCode39CheckDigit:buff[idx++] = 0x2b;buff[idx++] =(byte)v.getValue();break;
                case TransmitI2of5CheckDigit:buff[idx++] = 0x2c;buff[idx++] =(byte)v.getValue();break;
                case TransmitNoRead:buff[idx++] = 0x5e;buff[idx++] =(byte)v.getValue();break;
                case USPS4CB:buff[idx++] = (byte)0xf1; buff[idx++] = (byte)0x50;buff[idx++] =(byte)v.getValue();break;
                // Unlisted names are skipped together with their value. Here continue acts like
                // break, since nothing follows the switch inside the loop body.
                default:continue;
            }
        }
        // Copies out only the written prefix, so the caller gets an array exactly idx bytes long.
        byte[] result = new byte[idx];
        System.arraycopy(buff,0,result,0,idx);
        return result;
    }
    /**
     * Parses a code-and-value stream, as laid out by the ParamValueList form of getBytes, back
     * into a list of names and values. idx always points at the start of the next entry. Each
     * branch either sets name and valueLen and leaves idx on the last code byte, or skips a whole
     * unrecognized entry and continues. Nothing checks idx+1, idx+2 or the value positions against
     * data.length, so input that stops inside a recognized entry throws
     * ArrayIndexOutOfBoundsException. An empty array returns an empty list, and a null array
     * throws NullPointerException.
     */
    public static ParamValueList getParamList(byte[] data){
        ParamValueList paramList = new ParamValueList();
        // Every branch that reaches the value read assigns both name and valueLen first, so these
        // initial values are never added to the list.
        ParamName name = ParamName.AimBrightness;
        int idx = 0;
        int valueLen = 1;
        // The skip branches can jump past the end, and this test then ends the loop quietly. A
        // lone unrecognized byte such as 0x20 as the last byte moves idx past data.length without
        // an exception, whereas a lone recognized code fails when its value byte is read.
        while(idx<data.length){
            // b is a signed byte, so codes of 0x80 and above must be matched against labels cast
            // with (byte); for example, (byte)0x80 is -128.
            byte b = data[idx];
            // unknown codes are skipped together with their value
            switch (b){
                // For a one-byte code, the case only sets name and width; the shared tail after
                // the switch moves past the code byte and reads one value byte. Input 00 05 adds
                // Code39 with value 5 and moves idx from 0 to 2.
                case 0x00: name = ParamName.Code39; valueLen = 1; break;
                case 0x01: name = ParamName.UPCA; valueLen = 1; break;
                case 0x02: name = ParamName.UPCE; valueLen = 1; break;
                case 0x03: name = ParamName.EAN13; valueLen = 1; break;
                case 0x04: name = ParamName.EAN8; valueLen = 1; break;
                case 0x05: name = ParamName.D2of5; valueLen = 1; break;
                case 0x06: name = ParamName.I2of5; valueLen = 1; break;
                case 0x07: name = ParamName.Codabar; valueLen = 1; break;
                case 0x08: name = ParamName.Code128; valueLen = 1; break;
                case 0x09: name = ParamName.Code93; valueLen = 1; break;
                case 0x0A: name = ParamName.Code11; valueLen = 1; break;
                case 0x0B: name = ParamName.MSI; valueLen = 1; break;
                case 0x0C: name = ParamName.UPCE1; valueLen = 1; break;
                case 0x0D: name = ParamName.TriopticCode39; valueLen = 1; break;
                case 0x0E: name = ParamName.GS1128; valueLen = 1; break;
                case 0x0F: name = ParamName.PDF417; valueLen = 1; break;
                case 0x10: name = ParamName.DecodeUPCEANSupply; valueLen = 1; break;
                case 0x11: name = ParamName.Code39FullASCIIConversion; valueLen = 1; break;
                case 0x12: name = ParamName.Code39Length1; valueLen = 1; break;
                case 0x13: name = ParamName.Code39Length2; valueLen = 1; break;
                case 0x14: name = ParamName.D2of5Length1; valueLen = 1; break;
                case 0x15: name = ParamName.D2of5Length2; valueLen = 1; break;
                case 0x16: name = ParamName.I2of5Length1; valueLen = 1; break;
                case 0x17: name = ParamName.I2of5Length2; valueLen = 1; break;
                case 0x18: name = ParamName.CodabarLength1; valueLen = 1; break;
                case 0x19: name = ParamName.CodabarLength2; valueLen = 1; break;
                case 0x1A: name = ParamName.Code93Length1; valueLen = 1; break;
                case 0x1B: name = ParamName.Code93Length2; valueLen = 1; break;
                case 0x1C: name = ParamName.Code11Length1; valueLen = 1; break;
                case 0x1D: name = ParamName.Code11Length2; valueLen = 1; break;
                case 0x1E: name = ParamName.MSILength1; valueLen = 1; break;
                case 0x1F: name = ParamName.MSILength2; valueLen = 1; break;
                // The table is not contiguous. A byte with no case, such as 0x20, takes the
                // default branch at the end of the outer switch and skips two bytes.
                case 0x22: name = ParamName.UPCAPreamble; valueLen = 1; break;
                case 0x23: name = ParamName.UPCEPreamble; valueLen = 1; break;
                case 0x24: name = ParamName.UPCE1Preamble; valueLen = 1; break;
                case 0x25: name = ParamName.ConvertUPCEtoA; valueLen = 1;  break;
                case 0x26: name = ParamName.ConvertUPCE1toA; valueLen = 1;  break;
                case 0x27: name = ParamName.EAN8Extend; valueLen = 1;  break;
                case 0x28: name = ParamName.TransmitUPCACheckDigit; valueLen = 1;  break;
                case 0x29: name = ParamName.TransmitUPCECheckDigit; valueLen = 1;  break;
                case 0x2A: name = ParamName.TransmitUPCE1CheckDigit; valueLen = 1;  break;
                case 0x2B: name = ParamName.TransmitCode39CheckDigit; valueLen = 1;  break;
                case 0x2C: name = ParamName.TransmitI2of5CheckDigit; valueLen = 1;  break;
                case 0x2D: name = ParamName.TransmitCodeIDCharacter; valueLen = 1;  break;
                case 0x2E: name = ParamName.TransmitMSICheckDigit; valueLen = 1;  break;
                case 0x2F: name = ParamName.TransmitCode11CheckDigit; valueLen = 1;  break;
                case 0x30: name = ParamName.Code39CheckDigitVerification; valueLen = 1;  break;
                case 0x31: name = ParamName.I2of5CheckDigitVerification; valueLen = 1;  break;
                case 0x32: name = ParamName.MSICheckDigit; valueLen = 1;  break;
                case 0x33: name = ParamName.MSICheckDigitAlgorithm; valueLen = 1;  break;
                case 0x34: name = ParamName.Code11CheckDigitVerification; valueLen = 1;  break;
                case 0x36: name = ParamName.CLSIEditing; valueLen = 1;  break;
                case 0x37: name = ParamName.NOTISEditing; valueLen = 1;  break;
                case 0x38: name = ParamName.BeepAfterGoodDecode; valueLen = 1;  break;
                case 0x4D: name = ParamName.SecurityLevel; valueLen = 1;  break;
                case 0x4E: name = ParamName.RedundancyLevel; valueLen = 1;  break;
                case 0x50: name = ParamName.UPCEANSupplyRedundancy; valueLen = 1;  break;
                case 0x52: name = ParamName.ConvertI2of5toEAN13;  valueLen = 1; break;
                case 0x53: name = ParamName.BooklandEAN; valueLen = 1;  break;
                case 0x54: name = ParamName.ISBT128; valueLen = 1;  break;
                case 0x55: name = ParamName.UCCCouponExtendCode; valueLen = 1;  break;
                case 0x56: name = ParamName.ConvertCode39toCode32; valueLen = 1;  break;
                case 0x59: name = ParamName.USPostnet; valueLen = 1;  break;
                case 0x5A: name = ParamName.USPlanet; valueLen = 1;  break;
                case 0x5B: name = ParamName.UKPostal; valueLen = 1;  break;
                case 0x5E: name = ParamName.TransmitNoRead; valueLen = 1;  break;
                case 0x5F: name = ParamName.TransmitUSPostalCheckDigit; valueLen = 1;  break;
                case 0x60: name = ParamName.TransmitUKPostalCheckDigit; valueLen = 1;  break;
                case (byte) 0x69: name = ParamName.SSIPrefix; valueLen = 1; break;
                case (byte) 0x68: name = ParamName.SSISuffix1; valueLen = 1; break;
                case (byte) 0x6a: name = ParamName.SSISuffix2; valueLen = 1; break;
                case 0x71: name = ParamName.BufferCode39; valueLen = 1; break;
                case 0x7B: name = ParamName.Code128Emul; valueLen = 1; break;
                // From 0x80 upward the labels need the (byte) cast, because without it the int
                // literal 0x80 (128) is outside the byte range and the case would not compile.
                case (byte) 0x80: name = ParamName.PowerMode; valueLen = 1; break;
                case (byte) 0x88: name = ParamName.DecodeSessionTimeout; valueLen = 1; break;
                case (byte) 0x8A: name = ParamName.TriggerModes; valueLen = 1; break;
                case (byte) 0x89: name = ParamName.TimeoutBetweenDecodesSameSymbol; valueLen =1; break;
                case (byte) 0x90: name = ParamName.TimeoutBetweenDecodesDifferentSymbols; valueLen =1; break;
                case (byte) 0x91: name = ParamName.BeeperTone; valueLen = 1; break;
                case (byte) 0x92: name = ParamName.TimeDelaytoLowPowerMode; valueLen = 1; break;
                case (byte) 0x97: name = ParamName.CheckParity; valueLen = 1; break;
                case (byte) 0x9F: name = ParamName.SoftwareHandshaking; valueLen = 1; break;
                case (byte) 0x9E: name = ParamName.Parity; valueLen = 1; break;
                case (byte) 0x9D: name = ParamName.StopBits; valueLen = 1; break;
                case (byte) 0x9C: name = ParamName.BaudRate; valueLen = 1; break;
                case (byte) 0x9B: name = ParamName.HostSerialResponseTimeout; valueLen = 1; break;
                case (byte) 0x9A: name = ParamName.HostRTSLineState; valueLen = 1; break;
                case (byte) 0x8C: name = ParamName.BeeperVolume; valueLen = 1; break;
                case (byte) 0xb8: name = ParamName.TransmitMacroPDFControlHeader; valueLen = 1; break;
                case (byte) 0xbc: name = ParamName.MacroPDFTransmit; valueLen = 1; break;
                case (byte) 0xd1: name = ParamName.Code128Length1; valueLen = 1; break;
                case (byte) 0xd2: name = ParamName.Code128Length2; valueLen = 1; break;
                case (byte) 0xdf: name = ParamName.ISBTConcatenationRedundancy; valueLen = 1; break;
                case (byte) 0xe7: name = ParamName.Code32Prefix; valueLen = 1;  break;
                case (byte) 0xeb: name = ParamName.ScanDataTransmissionFormat;  valueLen = 1; break;
                case (byte) 0xee: name = ParamName.DecodeDataPacketFormat; valueLen = 1; break;
                case (byte) 0xef: name = ParamName.HostCharacterTimeout; valueLen = 1; break;
                // 0xF0 starts a two-byte code, and the second byte selects the name. Reading
                // data[idx+1] assumes another byte exists, so a stream ending in a bare 0xF0
                // throws ArrayIndexOutOfBoundsException.
                case (byte) 0xf0: {
                    switch (data[idx+1]){
                        // For input F0 00 07, this case matches and the increment after this inner
                        // switch moves idx onto the 00. The shared tail then moves idx to the 07,
                        // adds DecodeEvent with value 7, and ends at 3.
                        case 0x00: name = ParamName.DecodeEvent; valueLen = 1;  break;
                        case 0x02: name = ParamName.BootUpEvent; valueLen = 1;  break;
                        case 0x03: name = ParamName.ParameterEvent; valueLen = 1; break;
                        case 0x22: name = ParamName.JapanPostal; valueLen = 1; break;
                        case 0x23: name = ParamName.AustraliaPost; valueLen = 1; break;
                        case 0x24: name = ParamName.DataMatrix; valueLen = 1;  break;
                        case 0x25: name = ParamName.QRCode; valueLen = 1;  break;
                        case 0x26: name = ParamName.Maxicode; valueLen = 1;  break;
                        case 0x29: name = ParamName.DecodingAutoexposure; valueLen = 1;  break;
                        case 0x2A: name = ParamName.DecodingIllumination; valueLen = 1;  break;
                        case 0x2B: name = ParamName.JPEGImageOptions; valueLen = 1;  break;
                        case 0x2C: name = ParamName.SnapshotAimingPattern; valueLen = 1;  break;
                        case 0x30: name = ParamName.ImageFileFormatSelection; valueLen = 1;  break;
                        case 0x2E: name = ParamName.ImageResolution; valueLen = 1;  break;
                        case 0x2D: name = ParamName.ImageCropping; valueLen = 1;  break;
                        case 0x2F: name = ParamName.BitsPerPixel; valueLen = 1;  break;
                        case 0x31: name = ParamName.JPEGQualityValue; valueLen = 1;break;
                        case 0x32: name = ParamName.DecodeAimingPattern; valueLen = 1;  break;
                        case 0x43: name = ParamName.SnapshotModeTimeout; valueLen = 1;break;
                        case 0x44: name = ParamName.VideoViewFinder; valueLen = 1; break;
                        case 0x46: name = ParamName.NetherlandsKIXCode; valueLen = 1; break;
                        case 0x48: name = ParamName.TargetVideoFrameSize; valueLen = 1; break;
                        case 0x49: name = ParamName.VideoViewFinderImageSize; valueLen = 1;  break;
                        case 0x4E: name = ParamName.MultipacketOption; valueLen = 1;  break;
                        case 0x4F: name = ParamName.InterpacketDelay; valueLen = 1;  break;
                        case 0x52: name = ParamName.GS1Databar; valueLen = 1;  break;
                        case 0x53: name = ParamName.GS1DatabarLimited; valueLen = 1; break;
                        case 0x54: name = ParamName.GS1DatabarExpanded; valueLen = 1;  break;
                        case 0x55: name = ParamName.CompositeCCC; valueLen = 1; break;
                        case 0x56: name = ParamName.CompositeCCAB; valueLen = 1; break;
                        case 0x58: name = ParamName.UPCCompositeMode; valueLen = 1; break;
                        case 0x68: name = ParamName.ImageCaptureAutoexposure; valueLen = 1; break;
                        case 0x69: name = ParamName.ImageCaptureIllumination; valueLen = 1; break;
                        case 0x73: name = ParamName.CompositeTLC39; valueLen = 1; break;
                        case 0x7D: name = ParamName.IntercharacterGapSize; valueLen = 1;  break;
                        case (byte) 0x86: name = ParamName.ImageBrightness; valueLen = 1;  break;
                        case (byte) 0x8D: name = ParamName.ConvertGS1DatabarToUPCEAN; valueLen = 1;  break;
                        case (byte) 0x8E: name = ParamName.CompositeBeepMode; valueLen = 1;  break;
                        case (byte) 0x92: name = ParamName.PicklistMode; valueLen = 1;  break;
                        case (byte) 0x98: name = ParamName.C2of5;  valueLen = 1;  break;
                        case (byte) 0xAB:name = ParamName.GS1128EmulMode; valueLen = 1; break;
                        case (byte) 0xAD: name = ParamName.LEDIllumination; valueLen = 1;break;
                        // An unknown second byte skips three bytes: the two code bytes plus an
                        // assumed one-byte value. This continue restarts the while loop, not just
                        // the inner switch, so both the increment below and the shared tail are
                        // bypassed.
                        default: idx+=3; continue;
                    }
                    // Leaves idx on the second code byte, so the shared increment after the outer
                    // switch lands on the value byte.
                    idx++;
                }break;
                case (byte) 0xe9:name = ParamName.EscapedChar; valueLen = 1; break;
                case (byte) 0xec:name = ParamName.ParameterScanning; valueLen = 1; break;
                case (byte) 0xe3: name = ParamName.MicroPDF417;  valueLen = 1;  break;
                // 0xF1 codes follow the same two-byte pattern as 0xF0, with cases in no numeric
                // order; F1 9C 0A adds AimBrightness with value 10.
                case (byte) 0xf1: {
                    switch (data[idx+1]){
                        case 0x6A:name = ParamName.M2of5; valueLen = 1; break;
                        case 0x6B:name = ParamName.M2of5Length1; valueLen = 1; break;
                        case 0x6C:name = ParamName.M2of5Length2; valueLen = 1; break;
                        case 0x6E:name = ParamName.M2of5CheckDigit; valueLen = 1; break;
                        case 0x6F:name = ParamName.TransmitM2of5CheckDigit; valueLen = 1; break;
                        case 0x02: name = ParamName.Fuzzy1DProcessing; valueLen = 1;  break;
                        case 0x38: name = ParamName.FixedGain; valueLen = 1;  break;
                        case 0x3D: name = ParamName.MicroQR; valueLen = 1; break;
                        case 0x3E: name = ParamName.Aztec; valueLen = 1; break;
                        case 0x42: name = ParamName.CheckISBTTable; valueLen = 1;break;
                        case 0x19: name = ParamName.DecodeMirrorImages; valueLen = 1;break;
                        case 0x34: name = ParamName.ImageEnhancement; valueLen = 1; break;
                        case 0x40: name = ParamName.BooklandISBNFormat; valueLen = 1; break;
                        case 0x41: name = ParamName.ISBTConcatenation; valueLen = 1;  break;
                        case 0x45: name = ParamName.K3of5; valueLen = 1; break;
                        case 0x50: name = ParamName.USPS4CB; valueLen = 1;  break;
                        case 0x69: name = ParamName.ISSNEAN; valueLen = 1;  break;
                        case 0x70: name = ParamName.MirroredImage; valueLen = 1;break;
                        case 0x71: name = ParamName.UserParameterPassThrough; valueLen = 1;  break;
                        case 0x74: name = ParamName.BeeperDuration; valueLen = 1;  break;
                        case 0x4A: name = ParamName.Inverse1D; valueLen = 1;  break;
                        case 0x4B: name = ParamName.QRInverse; valueLen = 1;  break;
                        case 0x4C: name = ParamName.DataMatrixInverse; valueLen = 1; break;
                        case 0x4D: name = ParamName.AztecInverse; valueLen = 1;  break;
                        case 0x61: name = ParamName.PresentationModeFieldofView; valueLen = 1;  break;
                        case 0x63: name = ParamName.UPUFICSPostal; valueLen = 1;  break;
                        case (byte) 0x89: name = ParamName.ContinuousBarCodeRead; valueLen = 1; break;
                        case (byte) 0xA0: name = ParamName.DecodeUPCEANSupplyAIMID; valueLen = 1; break;
                        case (byte) 0xA2: name = ParamName.FrameRate; valueLen = 1; break;
                        case (byte) 0x98: name = ParamName.ImageEdgeSharpening; valueLen = 1; break;
                        case (byte) 0x99: name = ParamName.ImageRotation; valueLen = 1; break;
                        case (byte) 0x9A: name = ParamName.ImageContrastEnhancement; valueLen = 1;  break;
                        case (byte) 0x9B: name = ParamName.VideoResolution; valueLen = 1; break;
                        case (byte) 0x9C: name = ParamName.AimBrightness; valueLen = 1;  break;
                        case (byte) 0x9D: name = ParamName.IlluminationBrightness; valueLen = 1;  break;
                        case (byte) 0xB4: name = ParamName.ValidateConcatenatedParameterBarCodes; valueLen = 1;  break;
                        case (byte) 0xB5: name = ParamName.ImageFileMetaData; valueLen = 1;   break;
                        case (byte) 0xCC: name = ParamName.MobilePhoneDisplayMode; valueLen = 1; break;
                        case (byte) 0xCE: name = ParamName.AustraliaPostFormat; valueLen = 1; break;
                        case (byte) 0xCF: name = ParamName.PDFPrioritization; valueLen = 1; break;
                        case (byte) 0xD3: name = ParamName.UniqueBarCodeReporting; valueLen = 1; break;
                        case (byte) 0xD1: name = ParamName.SuppressPowerupBeeps; valueLen = 1; break;
                        case (byte) 0xD8: name = ParamName.GS1DatabarLimitedSecurityLevel; valueLen = 1; break;
                        case (byte) 0xDA: name = ParamName.CouponReport; valueLen = 1; break;
                        case (byte) 0xE8: name = ParamName.DecodeLEDBehavior; valueLen = 1;  break;
                        // An unrecognized 0xF1 code skips three bytes, like the 0xF0 family, on
                        // the assumption that its value is one byte.
                        default: idx+=3; continue;
                    }
                    // Plays the same role as the increment in the 0xF0 branch, leaving idx on the
                    // second code byte.
                    idx++;
                }break;
                // 0xF2 has only four known second bytes; any other is treated as a three-byte
                // entry and skipped.
                case (byte) 0xf2: {
                    switch (data[idx+1]){
                        case 0x2A: name = ParamName.LowLightMotionDetection; valueLen = 1; break;
                        case 0x57: name = ParamName.CodabarCharDetection; valueLen = 1; break;
                        case 0x5B: name = ParamName.VisualDecodeIndicatorDecodeBlinks; valueLen = 1; break;
                        case 0x5C: name = ParamName.VisualDecodeIndicatorDecodeBlinkDuration; valueLen = 1; break;
                        default: idx+=3; continue;
                    }
                    idx++;
                }break;
                // 0xF4 codes are three bytes wide and carry a two-byte value, five bytes per
                // entry. The second byte picks one of three sub-tables and the third byte picks
                // the name. data[idx+1] is always read, and data[idx+2] is read for the three
                // known second bytes, before any bounds check.
                case (byte) 0xf4: {
                    switch (data[idx+1]){
                        case (byte) 0xf2: {
                            switch (data[idx+2]){
                                // For input F4 F2 22 01 2C this sets LockParameterScanning. idx
                                // moves from 0 to 2 after the inner switch and to 3 in the tail;
                                // the value is (0x01<<8)+0x2C = 300, and idx ends at 5.
                                case (byte) 0x22: name = ParamName.LockParameterScanning; valueLen = 2; break;
                                case (byte) 0x23: name = ParamName.UnlockParameterScanning; valueLen = 2; break;
                                // An unknown third byte skips five bytes, the full width of a 0xF4
                                // entry including its two value bytes.
                                default: idx+=5; continue;
                            }
                        } break;
                        // Second bytes F2, F1 and F0 each open their own third-byte table. The
                        // break after each inner table leads to the idx+=2 step below.
                        case (byte) 0xf1: {
                            switch (data[idx+2]){
                                case (byte) 0x43: name = ParamName.UserProgrammableSupply1; valueLen = 2; break;
                                case (byte) 0x44: name = ParamName.UserProgrammableSupply2; valueLen = 2; break;
                                case (byte) 0xd0: name = ParamName.PDFPrioritizationTimeout; valueLen = 2; break;
                                case (byte) 0x31: name = ParamName.JPEGSizeValue; valueLen = 2;  break;
                                case (byte) 0x37: name = ParamName.ExposureTime; valueLen = 2; break;
                                default: idx+=5; continue;
                            }
                        } break;
                        case (byte) 0xf0: {
                            switch (data[idx+2]){
                                // Pixel names decode with two-byte values, matching how the value
                                // encoder writes them; F4 F0 3C 02 7F gives LeftPixel with value
                                // 639.
                                case (byte) 0x3b: name = ParamName.BottomPixel; valueLen = 2;break;
                                case (byte) 0x3c: name = ParamName.LeftPixel; valueLen = 2; break;
                                case (byte) 0x3d: name = ParamName.RightPixel; valueLen = 2; break;
                                case (byte) 0x3e: name = ParamName.TopPixel; valueLen = 2;break;
                                default: idx+=5; continue;
                            }
                        } break;
                        // A second byte other than F0, F1 or F2 skips five bytes without reading a
                        // third byte.
                        default: idx+=5; continue;
                    }
                    // Moves idx onto the third code byte, so the shared tail reads the two value
                    // bytes that follow.
                    idx+=2;
                }break;
                // 0xF8 codes are three bytes wide like the 0xF4 family but carry one value byte,
                // so a full entry is four bytes and an unknown entry skips four.
                case (byte) 0xf8: {
                    switch (data[idx+1]){
                        case (byte) 0x04: {
                            switch (data[idx+2]){
                                // The inner table sets only the name, and valueLen is set once
                                // after it because every name here shares the one-byte width. F8
                                // 04 E6 01 adds IgnoreCode128FNC4 with value 1, and idx ends at 4.
                                case (byte) 0xb8: name = ParamName.Code128ReducedQuietZone; break;
                                case (byte) 0xb9: name = ParamName.Code39ReducedQuietZone; break;
                                case (byte) 0xba: name = ParamName.I2of5ReducedQuietZone; break;
                                case (byte) 0xe6: name = ParamName.IgnoreCode128FNC4; break;
                                case (byte) 0x8f: name = ParamName.HanXin; break;
                                case (byte) 0x90: name = ParamName.HanXinInverse; break;
                                // An unrecognized third byte advances four bytes: the three code
                                // bytes and a one-byte value.
                                default: idx+=4; continue;
                            }
                            // Reached only when a case matched, because the default continues the
                            // loop.
                            valueLen = 1;
                        } break;
                        // Second byte 0x05 has a single known third byte; anything else skips four
                        // bytes, as in the 0x04 table.
                        case (byte) 0x05: {
                            switch (data[idx+2]){
                                // F8 05 09 00 adds UPCReducedQuietZone with value 0.
                                case (byte) 0x09: name = ParamName.UPCReducedQuietZone; break;
                                default: idx+=4; continue;
                            }
                            valueLen = 1;
                        } break;
                        // An unknown second byte skips four bytes without looking at a third.
                        default: idx+=4; continue;
                    }
                    // As in the 0xF4 branch, leaves idx on the third code byte.
                    idx+=2;
                }break;
                // An unrecognized single-byte code skips two bytes: the code byte and a one-byte
                // value.
                default: idx+=2; continue;
            }
            // Shared tail: every recognized branch leaves idx on the last code byte, so this step
            // moves it to the first value byte.
            idx++;
            // A single-byte value is read without masking, so the byte is sign-extended: 0x05
            // gives 5 but 0xC8 gives -56. The two-byte branch below masks each byte to 0 to 255
            // instead.
            if(valueLen==1){
                int v = data[idx];
                idx++;
                // Entries are added in stream order, and each occurrence of a code in the input
                // leads to its own add call.
                paramList.add(name, v);
            }else if(valueLen==2){
                // Reads a big-endian two-byte value. & 0xff turns each signed byte into 0 to 255
                // before combining, so FF FF gives 65535 rather than a negative number, and the
                // result always lies between 0 and 65535.
                int v = (data[idx]&0xff)<<8;
                idx++;
                v = v+(data[idx]&0xff);
                idx++;
                paramList.add(name, v);
            }
        }

        // Returns the list even when no entry was recognized; a stream of only unknown codes
        // yields an empty list, not null.
        return paramList;
    }
}
