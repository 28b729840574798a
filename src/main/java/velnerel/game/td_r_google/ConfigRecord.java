/*
 * Parses one line of six comma- or pipe-separated values into a record: a type id, a text label
 * and four numbers, with every number passed through CipherUtil.scaled.
 */
package velnerel.game.td_r_google;

/**
 * 게임 데이터 하나를 표현하는 객체 이다.
 * 문자열 정보를 파싱해서 이 객체에 저장한다. 
 *
 */
final class ConfigRecord
{
    int typeId;
    String label;
    int amount;
    int range;
    int power;
    int cooldown;

    ConfigRecord() {
        label = "";
    }

    /**
     * "," 또는 "|" 로 구분된 6개의 값을 파싱한다.
     * 
     * @param msg 파싱할 문자열
     */
    public final void parse( String msg ) {
        
    	for ( int i = 0 ; i < 6 ; i++ ) {
    		
    		// A comma is used first, and the pipe is searched only when no comma remains. For
    		// example, "7,Fire,3,120,10,500|" ends on the pipe. Every value, the last one
    		// included, needs a delimiter after it, or substring throws.
    		int index = msg.indexOf(",");
            if (index == -1) index = msg.indexOf("|");
            String val = msg.substring(0, index);
            switch (i) {
            case 0:
                typeId = CipherUtil.scaled(Integer.parseInt(val));
                break;

            case 1:
                label = val;
                break;

            case 2:
                amount = CipherUtil.scaled(Integer.parseInt(val));
                break;

            case 3:
                range = CipherUtil.scaled(Integer.parseInt(val));
                break;

            case 4:
                power = CipherUtil.scaled(Integer.parseInt(val));
                break;

            case 5:
                cooldown = CipherUtil.scaled(Integer.parseInt(val));
                break;

            default:
                break;
            }
            
            msg = msg.substring(index + 1);
    	}

    }
}
