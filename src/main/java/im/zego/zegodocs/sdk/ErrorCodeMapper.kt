/*
 * Translates internal integer error codes into the SDK's public codes through a fixed table filled
 * once when the object is first used. The two lookups differ only in what they return for a code
 * the table does not list.
 */
package im.zego.zegodocs.sdk

/**
 * Maps internal error codes to the SDK's public error codes.
 */
object ErrorCodeMapper {
    /**
     * Several keys can share one public value: -117 and 256 both yield 2020002.
     */
    private val codeMap: HashMap<Int, Int> = HashMap()

    init {
        codeMap[-102] = 2000003
        codeMap[-105] = 2010001
        codeMap[-109] = 2010002
        codeMap[-120] = 2010003
        codeMap[-121] = 2030008
        codeMap[-117] = 2020002
        codeMap[-118] = 2030006
        codeMap[-119] = 2030007
        codeMap[32] = 2020004
        codeMap[64] = 2020005
        codeMap[128] = 2020001
        codeMap[256] = 2020002
        codeMap[512] = 2020003
        codeMap[-110] = 2030002
        codeMap[-115] = 2030005
        codeMap[-116] = 2030003
        codeMap[-122] = 2030009
    }

    @JvmStatic
    fun mapCode(internalCode: Int): Int {
        val mappedCode = codeMap[internalCode]
        // Unlisted codes pass through unchanged, so mapCode(-102) gives 2000003 and mapCode(-999)
        // gives -999.
        return mappedCode ?: internalCode
    }

    @JvmStatic
    fun mapCodeOrDefault(internalCode: Int, defaultCode: Int): Int {
        val mappedCode = codeMap[internalCode]
        // Unlisted codes yield defaultCode instead, so mapCodeOrDefault(-999, 7) gives 7.
        return mappedCode ?: defaultCode
    }
}
